/*
 * Builds, for each component name, a XOM document whose root is a ul list of li events, so that a
 * trace of how each component was configured and created can be written out later. Each event
 * method wraps its details in span or pre elements and passes them to appendElement. appendElement
 * fetches or creates the component's document through getWriterFor and appends one item. A new
 * root starts with class "incomplete", and recording for that component stops once a completing
 * event arrives or the item cap is reached. The two report methods write the collected lists,
 * either for one component to a Writer or for every component to standard output.
 */
package neo.nursery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Records events per component as XML lists.
 * 
 */
final class BusEventAggregator {

    /**
     * Cap on recorded items per component: appendElement stores up to 100 events, then one
     * IGNORED_OPERATION notice as the 101st child, and drops every event after that.
     */
    private static final byte MAX_OPERATIONS = 100;

    /**
     * One document per component name, keyed by the same name that the event methods receive;
     * entries are created only by getWriterFor.
     */
    final HashMap<String, Document> mWriters;
    private final Logger LOGGER = Logger.getLogger(getClass());

    public BusEventAggregator() {
        mWriters = new HashMap<String, Document>();
    }

    /**
     * Event kinds; each constant's name becomes the class attribute of its li item. Only
     * ALIAS_FOUND and COMPONENT_CREATED report themselves complete, and appending either of them
     * ends recording for that component.
     */
    enum Operation {
        CONFIGURATION_READ,
        LAYERS_MERGED,
        ALIAS_FOUND {
            @Override
            public boolean isComplete() {
                return true;
            }
        },
        DEPENDEE_LOOKED_UP,
        CONSTRUCTOR_INVOKED,
        PRIVATE_CONSTRUCTOR_INVOKED,
        WRAPPED_IN_PROXY,
        VALUE_RESOLVED,
        METHOD_INVOKED,
        COMPONENT_CREATED {
            @Override
            public boolean isComplete() {
                return true;
            }
        },
        EXCEPTION_HANDLED,
        EXCEPTION_CAUGHT,
        IGNORED_OPERATION,
        FIELD_INVOKED;
        
        public boolean isComplete() {
            return false;
        }
    }

    /**
     * Write the events stored for the given component, if any.
     */
    public void report(String pComponentName, Writer pWriter) throws IOException {
        // A component with no events has no document, so nothing is written.
        Document writer = mWriters.get(pComponentName);
        if (writer == null)
            return;

        // A document created by getWriterFor with no event appended yet has an empty root, and it
        // is skipped rather than written as a bare ul.
        if (writer.getRootElement().getChildCount() == 0)
            return;
        pWriter.write(writer.getRootElement().toXML());
    }

    /**
     * For each component for which events were stored, write its stored value.
     */
    public void report() {
        // Prints every component's list to standard output, each preceded by a banner with the
        // component name; unlike the Writer overload, this also prints empty lists.
        for (Map.Entry<String, Document> entry : mWriters.entrySet()) {
            System.out.println("---------------------------------------");
            System.out.println("--- " + entry.getKey());
            System.out.println("---------------------------------------");
            System.out.println(entry.getValue().getRootElement().toXML());
        }
    }

    /**
     * Lazily creates the document for a component, rooted at a list marked class="incomplete", and
     * stores it so that later events for the same name append to the same list.
     */
    synchronized Document getWriterFor(String pComponentName) {
        Document writer = mWriters.get(pComponentName);
        if (writer == null) {
            Element parent = new Element("ul");
            parent.addAttribute(new Attribute("class", "incomplete"));
            writer = new Document(parent);
            mWriters.put(pComponentName, writer);
        }
        return writer;
    }

    synchronized void writeTo(String pComponentName, Operation pOperation, List<String> pLines) {
        for (String line : pLines) {
        }
    }

    /**
     * Creates the li wrapper whose class is the operation name, for example
     * class="VALUE_RESOLVED".
     */
    private Element createItem(Operation pOperation) {
        Element item = new Element("li");
        item.addAttribute(new Attribute("class", pOperation.name()));
        return item;
    }

    /**
     * Appends the given children in order and returns the parent, so the call can be nested inside
     * appendChild.
     */
    private Element addElements(Element pItem, Element... pItems) {
        for (Element element : pItems) {
            pItem.appendChild(element);
        }
        return pItem;
    }
    
    /**
     * Appends only while the root still carries class incomplete. With fewer than 100 children the
     * event is added. At exactly 100 children an IGNORED_OPERATION notice is added, making 101, so
     * every later call matches neither branch and is dropped. Example: the 100th event takes the
     * count from 99 to 100, the 101st call adds the notice, and the 102nd does nothing.
     */
    private synchronized void appendElement(String pComponentName, Operation pOperation, Element... pItems) {
        Element root = getWriterFor(pComponentName).getRootElement();
        if ("incomplete".equals(root.getAttributeValue("class"))) {
            if (root.getChildCount() < MAX_OPERATIONS) {
                root.appendChild(addElements(createItem(pOperation), pItems));
                // Removing the class attribute marks the list finished in the XML and also makes
                // the incomplete check above fail for all later events of this component.
                if (pOperation.isComplete() 
                        && "incomplete".equals(root.getAttributeValue("class"))) {
                    root.removeAttribute(root.getAttribute("class"));
                }
            } else if (root.getChildCount() == MAX_OPERATIONS) {
                Element message = new Element("span");
                message.addAttribute(new Attribute("class", "message"));
                message.appendChild("Only " + MAX_OPERATIONS + " events recorded; some additional events ignored.");
                root.appendChild(addElements(createItem(Operation.IGNORED_OPERATION), message));
            }
        }
    }

    /**
     * Records where the configuration came from and its text in a pre. Any exception while
     * building or appending the item is logged at info level and not rethrown to the caller.
     */
    void configurationRead (String pComponentName, String pDescription, String pTextualRepresentation) {
        try {
            Element source = new Element("span");
            source.addAttribute(new Attribute("class", "source"));
            source.appendChild(pDescription);
            
            Element description = new Element("pre");
            description.appendChild(pTextualRepresentation);
            
            appendElement(pComponentName, Operation.CONFIGURATION_READ,
                          source, description);
        } catch (Exception e) {
            LOGGER.info("Could not aggregate component information for component " +
                        pComponentName + ": " + pDescription, e);
        }
    }

    /**
     * Records one property substitution as three spans: the property name, the text before
     * resolution (class from) and the resolved text (class to).
     */
    void valueResolved (String pComponentName, String pPropertyName, String pReplaceable, String pResolvedValue) {
        Element propertyName = new Element("span");
        propertyName.addAttribute(new Attribute("class", "property"));
        propertyName.appendChild(pPropertyName);

        Element replaceable = new Element("span");
        replaceable.addAttribute(new Attribute("class", "from"));
        replaceable.appendChild(pReplaceable);

        Element replacedBy = new Element("span");
        replacedBy.addAttribute(new Attribute("class", "to"));
        replacedBy.appendChild(pResolvedValue);

        appendElement(pComponentName, Operation.VALUE_RESOLVED, propertyName, replaceable, replacedBy);
    }

    void layersMerged (String pComponentName, Properties pProperties) {
        // Empty property sets are not recorded, so they use no slot of the 100-item cap.
        if (pProperties.size() == 0)
            return;
    
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            pProperties.store(baos, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Element merged = new Element("pre");
        String toAppend = null;
        try {
            // Properties.store writes byte streams in ISO 8859-1, so the bytes are decoded with
            // the same charset; every Java platform must support it, which is why a failure is
            // raised as an Error.
            toAppend = baos.toString("8859_1");
        } catch (UnsupportedEncodingException e) {
             throw new Error("ISO 8859-1 encoding is not supported", e);
        }
        merged.appendChild(toAppend);

        appendElement(pComponentName, Operation.LAYERS_MERGED, merged);
    }

    void constructorCalled(String pComponentName, String pConstructorName) {
        Element constructor = new Element("span");
        constructor.addAttribute(new Attribute("class", "method"));
        constructor.appendChild(pConstructorName);
        appendElement(pComponentName, Operation.CONSTRUCTOR_INVOKED, constructor);
    }

    /**
     * Same layout as constructorCalled; only the operation class of the li differs.
     */
    void privateConstructorCalled(String pComponentName, String pConstructorName) {
        Element constructor = new Element("span");
        constructor.addAttribute(new Attribute("class", "method"));
        constructor.appendChild(pConstructorName);
        appendElement(pComponentName, Operation.PRIVATE_CONSTRUCTOR_INVOKED, constructor);        
    }

    /**
     * The arguments are rendered by ArrayUtils.toString as one braced list, with a null array
     * shown as {}.
     */
    void methodInvoked(String pComponentName, String pMethodName, Object... pArgs) {
        Element method = new Element("span");
        method.addAttribute(new Attribute("class", "method"));
        method.appendChild(pMethodName);

        Element args = new Element("span");
        args.addAttribute(new Attribute("class", "args"));
        args.appendChild(ArrayUtils.toString(pArgs));

        appendElement(pComponentName, Operation.METHOD_INVOKED, method, args);
    }

    /**
     * Same layout as methodInvoked, but for a single value given to a field; the name span has
     * class field.
     */
    void fieldInvoked(String pComponentName, String pFieldName, Object pArg) {
        Element method = new Element("span");
        method.addAttribute(new Attribute("class", "field"));
        method.appendChild(pFieldName);
        
        Element args = new Element("span");
        args.addAttribute(new Attribute("class", "args"));
        args.appendChild(ArrayUtils.toString(pArg));

        appendElement(pComponentName, Operation.FIELD_INVOKED, method, args);
    }

    /**
     * Records only the exception's class name and message; exceptionCaught adds the full stack
     * trace.
     */
    void exceptionHandled(String pComponentName, Throwable pThrowable) {
        Element classname = new Element("span");
        classname.addAttribute(new Attribute("class", "classname"));
        classname.appendChild(pThrowable.getClass().getName());
        Element message = new Element("span");
        message.addAttribute(new Attribute("class", "message"));
        message.appendChild(pThrowable.getMessage());

        appendElement(pComponentName, Operation.EXCEPTION_HANDLED, classname, message);        
    }

    /**
     * ExceptionUtils.getFullStackTrace includes nested causes, so the pre can be long, yet it
     * still counts as one item toward the cap.
     */
    void exceptionCaught(String pComponentName, Throwable pThrowable) {
        Element classname = new Element("span");
        classname.addAttribute(new Attribute("class", "classname"));
        classname.appendChild(pThrowable.getClass().getName());
        Element message = new Element("span");
        message.addAttribute(new Attribute("class", "message"));
        message.appendChild(pThrowable.getMessage());
        Element pre = new Element("pre");
        pre.appendChild(ExceptionUtils.getFullStackTrace(pThrowable));            

        appendElement(pComponentName, Operation.EXCEPTION_CAUGHT, classname, message, pre);
    }

    /**
     * COMPONENT_CREATED completes the list, so no further events are recorded for this component
     * after this item.
     */
    void componentCreated(String pComponentName) {
        Element message = new Element("span");
        message.addAttribute(new Attribute("class", "component"));
        message.appendChild(pComponentName);

        appendElement(pComponentName, Operation.COMPONENT_CREATED, message);
    }

    /**
     * ALIAS_FOUND also completes the list, so the alias span is the last item recorded for this
     * component name.
     */
    void aliasFound(String pComponentName, String pAlias) {
        Element message = new Element("span");
        message.addAttribute(new Attribute("class", "component"));
        message.appendChild(pAlias);
        appendElement(pComponentName, Operation.ALIAS_FOUND, message);
    }

    /**
     * The dependee's name is stored in this component's list, not in the dependee's own list.
     */
    void dependeeLookedUp(String pComponentName, String pDependee) {
        Element message = new Element("span");
        message.addAttribute(new Attribute("class", "component"));
        message.appendChild(pDependee);
        appendElement(pComponentName, Operation.DEPENDEE_LOOKED_UP, message);
    }

    /**
     * Records the proxy description as a span of class proxy.
     */
    void wrappedInProxy(String pComponentName, String pProxy) {
        Element message = new Element("span");
        message.addAttribute(new Attribute("class", "proxy"));
        message.appendChild(pProxy);
        appendElement(pComponentName, Operation.WRAPPED_IN_PROXY, message);        
    }
}
