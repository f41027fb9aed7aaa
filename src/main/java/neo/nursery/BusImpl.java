/*
 * Implements a hierarchical component bus that builds named components on demand from layered
 * Properties configuration and caches singletons. A lookup miss goes to createObject, which reads
 * the component's properties from the configurator, follows a $alias, loads $depends entries
 * first, instantiates the $class through an ordered list of creation strategies, injects bean
 * properties and @Inject/@Nursery fields through type-specific transformers, calls doStartService,
 * and may wrap the result in a dynamic proxy. References starting with '//' are resolved against
 * ancestor buses, and the wrapped configurator reads '//' names from the parent's configuration.
 * Each creation step is reported to a BusEventAggregator, and the order in which objects were
 * started is recorded so destroy can stop them in reverse. destroy moves the bus through a
 * shutdown state, in which class loading and child registration fail, to a terminated state, in
 * which lookup fails.
 */
package neo.nursery;

import com.drasatia.nursery.Inject;
import com.drasatia.nursery.Nursery;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import neo.nursery.transformers.BooleanPropertyTransformer;
import neo.nursery.transformers.CollectionPropertyTransformer;
import neo.nursery.transformers.DoublePropertyTransformer;
import neo.nursery.transformers.EnumPropertyTransformer;
import neo.nursery.transformers.FilePropertyTransformer;
import neo.nursery.transformers.FloatPropertyTransformer;
import neo.nursery.transformers.InetAddressTransformer;
import neo.nursery.transformers.IntegerPropertyTransformer;
import neo.nursery.transformers.LongPropertyTransformer;
import neo.nursery.transformers.MapPropertyTransformer;
import neo.nursery.transformers.StringPropertyTransformer;
import neo.nursery.transformers.URIPropertyTransformer;
import neo.nursery.transformers.URLPropertyTransformer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Objects are built under this bus's monitor because createObject is synchronized and reentrant,
 * so dependency and property lookups made while building a component run on the same thread. Reads
 * of components already stored go straight to the concurrent map without locking.
 */
class BusImpl implements Bus {
	
	/**
	 * Parent bus used by parentLookup and by the wrapped configurator for names starting with
	 * '//'. It is cast to BusImpl in both places, so it must be one; null for a root bus.
	 */
	private Bus mParent = null;

	/**
	 * Singleton cache keyed by full component name; only components whose $policy is singleton are
	 * stored, so other policies are rebuilt on every lookup.
	 */
	private final Map<String, Object> mObjects = new ConcurrentHashMap<String, Object>();

	/**
	 * Source of the Properties describing each component; replaced by setBootstrapConfigurator,
	 * setConfigurator and setConfiguratorInternal.
	 */
	private Configurator mConfigurator = new MultipleConfigurator();

	private static final Category LOGGER = Logger.getLogger(BusImpl.class);
	/**
	 * Separate category with the '.lookup' suffix so lookup and creation messages can be switched
	 * on or off apart from the rest of this class's logging.
	 */
	private static final Category LOOKUPLOGGER = Logger.getLogger(BusImpl.class.getName() + ".lookup");

	/**
	 * Receives an event for each creation step (layers merged, alias, dependees, method and field
	 * injections, exceptions) and is asked for the per-component report in writeConfigurationFor.
	 */
	private final BusEventAggregator mBusEventAggregator = new BusEventAggregator();

	/**
	 * When null, forName falls back to Class.forName.
	 */
	private ClassLoader mClassLoader;

	private PropertyValueParserFactory mPvParserFactory = null;
	
	/**
	 * Created lazily by expandPropertyValue from mPvParserFactory on first use.
	 */
	private PropertyValueParser mPvParser = null;

	/**
	 * Children are weak keys, so a child bus no longer referenced elsewhere drops out; the String
	 * value is unused filler.
	 */
	private Map<Bus, String> mChildren = new WeakHashMap<Bus, String>();

	/**
	 * Tried in this order by createNewInstance; the first strategy that does not throw supplies
	 * the instance, so a public constructor wins over getInstance, which wins over a private
	 * constructor.
	 */
	private static final List<NewInstanceStrategy> sNewInstanceStrategies = new ArrayList<NewInstanceStrategy>() {{
		add (new PublicConstructorStrategy());
		add (new GetInstanceStrategy());
		add (new PrivateConstructorStrategy());
	}};

	/**
	 * Components being created on this bus, keyed by name. The value is the name itself until
	 * constructorCalled swaps in the new instance, which lets getComponentNameFor identify an
	 * object whose properties are still being injected. A name already present means a circular
	 * lookup.
	 */
	private final Map<String, Object> mNamesBeingChecked = new HashMap<String, Object>();

	/**
	 * Random identity returned by getIdentifier, distinct for each bus instance.
	 */
	private final UUID mUUID = UUID.randomUUID();
	private String mDisplayName;

	/**
	 * Every object passed to callDoStartService, proxy handlers included, appended in start order;
	 * destroy takes from the end so the last started is the first stopped.
	 */
	private final LinkedList<StartSequenceEntry> mServiceStartSequence = new LinkedList<StartSequenceEntry>();
	private Boolean mIsShutdown = false;
	/**
	 * Shutdown is set at the start of destroy and terminated at its end; isTerminating is true in
	 * between.
	 */
	private Boolean mIsTerminated = false;

	private static final String PROXY_ATTRIBUTE_PREFIX = "$proxy";
	private static final String PREFIX_SEPARATOR = ".";
	/**
	 * Evaluates to "$proxy."; keys with this prefix configure the proxy's invocation handler
	 * rather than the component.
	 */
	private static final String PROXY_ATTRIBUTE_PREFIX_STRING = PROXY_ATTRIBUTE_PREFIX + PREFIX_SEPARATOR;
	/**
	 * Resolves component references and static fields for any type that has no transformer of its
	 * own; also handed to the container transformers.
	 */
	private final PropertyTransformer mFallbackTransformer;
	/**
	 * Per-bus transformers keyed by the exact declared type of a property; types without an entry
	 * go to mFallbackTransformer.
	 */
	private final Map<Class, PropertyTransformer> mPropertyTransformers;

	/**
	 * Shared conversions from configured strings to simple types, registered for both primitive
	 * and wrapper classes so that int and Integer properties convert alike.
	 */
	private static final Map<Class, PropertyTransformer> sStaticPropertyTransformers;

	static {
		Map<Class, PropertyTransformer> transformerMap = new HashMap<Class, PropertyTransformer>();
		transformerMap.put(boolean.class, new BooleanPropertyTransformer());
		transformerMap.put(Boolean.class, new BooleanPropertyTransformer());
		transformerMap.put(double.class, new DoublePropertyTransformer());
		transformerMap.put(Double.class, new DoublePropertyTransformer());
		transformerMap.put(File.class, new FilePropertyTransformer());
		transformerMap.put(float.class, new FloatPropertyTransformer());
		transformerMap.put(Float.class, new FloatPropertyTransformer());
		transformerMap.put(int.class, new IntegerPropertyTransformer());
		transformerMap.put(Integer.class, new IntegerPropertyTransformer());
		transformerMap.put(InetAddress.class, new InetAddressTransformer());
		transformerMap.put(long.class, new LongPropertyTransformer());
		transformerMap.put(Long.class, new LongPropertyTransformer());
		transformerMap.put(String.class, new StringPropertyTransformer());
		transformerMap.put(URL.class, new URLPropertyTransformer());
		transformerMap.put(URI.class, new URIPropertyTransformer());
		transformerMap.put(Enum.class, new EnumPropertyTransformer());
        // Made unmodifiable because the container transformers of every bus instance receive this
        // same map.
        sStaticPropertyTransformers = Collections.unmodifiableMap(transformerMap);

        // Runs once, when the class is first loaded, before any bus is created.
        Log4j.initialize();
	}

	/**
	 * Each container transformer is given the static map and this bus's fallback transformer
	 * together with a concrete class: ArrayList for Collection and List, HashSet for Set, HashMap
	 * for Map. The static entries are merged last; their keys don't overlap with the container
	 * keys.
	 */
	BusImpl() {
		mPvParserFactory = new PropertyValueParserFactoryImpl();
        mFallbackTransformer = new ComponentPropertyTransformer();
		mPropertyTransformers = new HashMap<Class, PropertyTransformer>();
		mPropertyTransformers.put(Collection.class, new CollectionPropertyTransformer(ArrayList.class, sStaticPropertyTransformers, mFallbackTransformer));
		mPropertyTransformers.put(List.class, new CollectionPropertyTransformer(ArrayList.class, sStaticPropertyTransformers, mFallbackTransformer));
		mPropertyTransformers.put(Set.class, new CollectionPropertyTransformer(HashSet.class, sStaticPropertyTransformers, mFallbackTransformer));
        mPropertyTransformers.put(Map.class, new MapPropertyTransformer(HashMap.class, sStaticPropertyTransformers, mFallbackTransformer));
        mPropertyTransformers.putAll(sStaticPropertyTransformers);
	}

	void setClassLoader (ClassLoader pClassLoader){
		this.mClassLoader = pClassLoader;
	}
	
	void setParent (Bus pParent){
		mParent = pParent;
	}
	
	Bus getParent (){
		return mParent;
	}
	
	/**
	 * Reports only components already in the singleton cache; it never creates one, so a
	 * configured but not yet built component gives false.
	 */
	@Override
	public boolean isAvailable( String name ) {
		return name != null && mObjects.containsKey( name );
	}

	/**
	 * Cached singletons are returned directly; otherwise createObject builds the component and may
	 * call back into lookup for aliases, dependees and referenced components. Fails with
	 * IllegalStateException once the bus is terminated and with BusException for a null name.
	 */
	@Override
	public Object lookup( String name ) throws BusException {
		if( LOOKUPLOGGER.isInfoEnabled() ) {
			LOOKUPLOGGER.debug( "Looking up '" + name + "'" );
		}

		assureNotTerminated();

		if( name == null ) {
			throw new BusException( "name == null" );
		}

		Object o = mObjects.get( name );

		if( o == null ) {
			o = createObject( name );
		}

		if( o != null ) {
			return o;
		}

		// Reached when creation yields null, for example an alias of the form '//name' on a bus
		// with no parent, for which parentLookup returns null.
		throw new BusException( "Attempted to create the instance, but the object was null." );

	}

	/**
	 * Turns any BusException into a null result, logged at debug level; the IllegalStateException
	 * from a terminated bus and RuntimeExceptions from creation are not caught.
	 */
	@Override
	public Object lookupSafe( String name ) {
		try {
			return lookup( name );
		}
		catch( BusException e ) {
			LOGGER.debug( "A 'safe' lookup of '" + name + "' gave an exception " + e + "." );
			return null;
		}
	}

	/**
	 * Resolves a reference relative to the component named by context: '//x' is searched in
	 * ancestor buses as '/x', '/x' is absolute on this bus, './x' is a sibling and each leading
	 * '../' climbs one level. Example: context '/a/b/c' with '../../d' gives path '/a/b', then
	 * '/a', then '', so '/d' is looked up. Any other form throws BusException.
	 */
	private Object relativeLookup( String componentName, String context ) throws BusException {
		if (componentName.startsWith( "//" )) {
			// substring(1) drops one slash, turning '//x' into the absolute '/x' used in the
			// parent.
			return parentLookup(componentName.substring( 1 ));

		}
		else if (componentName.startsWith( "/" )) {
			return lookup( componentName );

		}
		else if (componentName.startsWith( "./" )) {
			// Example: context '/a/b' with './c' gives '/a' + '/c' = '/a/c'.
			return lookup( getPathFor( context ) + componentName.substring( 1 ) );

		}
		if (componentName.startsWith( "../" )) {
			context = getPathFor( context );
			// Stops once the context is empty; any '../' still left stays in the name that is
			// looked up.
			while (componentName.startsWith( "../" ) && context.length() > 0) {
				context = context.substring( 0, context.lastIndexOf( "/" ) );
				componentName = componentName.substring( 3 );
			}
			return lookup( context + "/" + componentName );
		}
		else {
			throw new BusException("Invalid component name syntax: " + componentName);
		}
	}

	/**
	 * Tries the parent and then each further ancestor in turn, returning the first hit. If every
	 * ancestor fails, the exception from the topmost one is rethrown; with no parent at all it
	 * logs and returns null.
	 */
	private Object parentLookup(String componentName) throws BusException {
		Object component = null;

		BusImpl parent = (BusImpl) mParent;
		if (parent != null) {

			while(true) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Looking up '" + componentName + "' in parent bus '" + parent.getDisplayName() + "'");
				}
				try {
					component = parent.lookup(componentName);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Found '" + componentName + "' in parent bus '" + parent.getDisplayName() + "'");
					}
					return component;
				}
				catch(BusException e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("'" + componentName + "' not found in parent bus '" + parent.getDisplayName() + "'");
					}
					parent = (BusImpl) parent.getParent();
					if (parent == null){
						throw e;
					}
				}
			}
		} else{
			LOGGER.debug("Looking up object in parent Bus failed since parent bus does not exist.");
		}


		return null;
	}

	/**
	 * The raw configurator is installed first because initializeBootstrapper looks up '/Nursery'
	 * through mConfigurator; the resulting MultipleConfigurator of the bootstrapper's layers then
	 * replaces it through setConfigurator.
	 */
	void setBootstrapConfigurator( final Configurator pConfigurator ) throws BusException {
		Validate.notNull(pConfigurator, "Configurator can not be null");
		mConfigurator = pConfigurator;
        setBusEventAggregator(pConfigurator);
		setConfigurator( initializeBootstrapper() );
	}



    /**
     * Gives configurators that accept one this bus's aggregator.
     */
    private void setBusEventAggregator(Configurator pConfigurator) {
        if (pConfigurator instanceof AcceptsBusEventAggregator){
            ( (AcceptsBusEventAggregator) pConfigurator).setBusEventAggregator(mBusEventAggregator);
        }
    }

    /**
     * Installs a wrapper rather than the configurator itself: names starting with '//' lose one
     * slash and are read from the parent's configurator, or yield empty Properties when there is
     * no parent, so createObject then reports the component as missing. Other names go to the
     * given configurator.
     */
    void setConfigurator( final Configurator pConfigurator ) {
        setBusEventAggregator(pConfigurator);
		mConfigurator = new Configurator() {
			@Override
			public Properties getPropertiesFor( String name ) throws BusException {
				if( name.startsWith( "//" ) ) {
					return getParent() == null ? new Properties() : ((BusImpl)getParent()).mConfigurator.getPropertiesFor(name.substring( 1 ));
				}
				else {
					return pConfigurator.getPropertiesFor( name );
				}
			}

			// Produces an HTML unordered list with one item per layer when the delegate is a
			// MultipleConfigurator; writeConfiguration writes this text.
			public String toString() {
				Configurator delegateConfigurator = pConfigurator;
				if (delegateConfigurator instanceof MultipleConfigurator) {
					MultipleConfigurator configurator = (MultipleConfigurator) (delegateConfigurator);
					StringBuilder builder = new StringBuilder();
					builder.append( "<ul>" );
					for( Configurator config : configurator.getConfigs() ) {
						builder.append( "<li>" );
						builder.append( config );
						builder.append( "</li>" );
					}
					builder.append( "</ul>" );
					return builder.toString();
				}
				return delegateConfigurator.toString();
			}
		};
	}

	/**
	 * Each layer returned by the bootstrapper is added in list order with addDominantConfigurator.
	 * The lookup creates and caches '/Nursery' using whichever configurator is current at that
	 * moment.
	 */
	MultipleConfigurator initializeBootstrapper() throws BusException {
		final Bootstrapper boot = (Bootstrapper) BusImpl.this.lookup( "/Nursery" );
		LOGGER.debug("Initializing bootstrapper = '" + boot + "'");
		
		List<Configurator> layers = boot.getAllLayers();
		MultipleConfigurator result = new MultipleConfigurator();
		
		for (Configurator layer : layers) {
			result.addDominantConfigurator(layer);
		}
		
		return result;
	}

	/**
	 * Compares by identity, not equals. Components under construction are checked first so an
	 * object can be named while its properties are being set, then the singleton cache; a
	 * non-singleton that has finished being built gives null.
	 */
	@Override
	public String getComponentNameFor( Object component ) {
		
		for (Map.Entry<String, Object> entry : mNamesBeingChecked.entrySet()) {
			if (entry.getValue() == component){
				return entry.getKey();
			}
		}
		
		for (Map.Entry<String, Object> entry: mObjects.entrySet()) {
			if (entry.getValue() == component){
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Keys are applied in ascending string order through a TreeMap copy, so 'a.x' runs before 'b'.
	 * The descriptor map must be built before the copy because it writes annotation defaults into
	 * pProperties. Any failure, a RecursiveBusException included, is reported to the aggregator
	 * and rethrown as a BusException.
	 */
	private void setObjectProperties( Object pInstance, String pComponentName, Properties pProperties )  throws BusException{

		try{
			Map<String, Property> descriptors = getDescriptorMapFromObject(pInstance, pComponentName, pProperties);
			if( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( "Retrieving descriptors from " + pInstance.getClass().getName() + ": " + descriptors );
			}

			for (Object o : new TreeMap<Object, Object>(pProperties).entrySet() ){
				// Properties holds Object keys and values; a non-String entry fails on this cast
				// and ends up rethrown as a BusException.
				Map.Entry<String, String> pair = (Map.Entry<String, String>) o;

				String key = pair.getKey();
				String value = pair.getValue();

				setObjectProperty(pInstance, pComponentName, descriptors, key, value);
			}
		}
		catch( IntrospectionException ie ) {
			LOGGER.warn( "When setting object properties '" + pInstance.getClass().getName() + "' an introspection error occurred ", ie );
			mBusEventAggregator.exceptionCaught( pComponentName, ie );
			throw  new BusException(ie.getMessage(), ie);
		}
		catch( Throwable ie ) {
			LOGGER.warn( "When setting object properties '" + pInstance.getClass().getName() + "' an error ", ie );
			mBusEventAggregator.exceptionCaught( pComponentName, ie );
			throw new BusException(ie.getMessage(), ie);
		}

	}

	/**
	 * A key with a dot after its first character is a keyed entry: 'headers.Accept' calls a
	 * two-argument putHeaders, setHeaders or addHeaders with key 'Accept' and the expanded value.
	 * Other keys go to the descriptor map; unknown or read-only names are logged and skipped, and
	 * a BusException from setting the value is logged and reported without stopping creation,
	 * except a RecursiveBusException, which propagates.
	 */
	private void setObjectProperty( Object pInstance, String pComponentName, Map<String, Property> pDescriptors, String pKey, String pValue ) throws BusException {
		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Attempting to set property '" + pKey + "' with value '" + pValue + "' on component " + pComponentName );
		}

		int pos = pKey.indexOf( "." );
		if( pos > 0 ) {
			String propName = pKey.substring( 0, pos );
			String keyName = pKey.substring( pos + 1 );

			if( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( "Attempting to set Map property '" + propName + "' with key '" + keyName + "'" );
			}

			// The value is expanded here because invokePutMethod only converts it; the full key is
			// passed as the property name in the expansion event.
			invokePutMethod( propName, keyName, pInstance, pComponentName, expandPropertyValue( pComponentName, pKey, pValue ) );
		}
		else {
            Property pd = pDescriptors.get( pKey );
			if( pd == null ) {
				LOGGER.warn( "Property '" + pKey + "' did not exist in " + pInstance.getClass() + "; ignoring." );
			}
			else if (pd.isWritable()) {
				try {
					pd.setValue( pValue );
				}
				catch( RecursiveBusException e ) {
					throw e;
				}catch(BusException e){
					LOGGER.error("Failed to set property '" + pd.getName() + "'of type '" + pd.getPropertyType() + " on component '" + pComponentName + "'" , e);
					mBusEventAggregator.exceptionCaught(pComponentName, e);
				}
			}
			else {
				LOGGER.warn( "Failed to invoke set method for property '" + pd.getName() + "' of type '" + pd.getPropertyType() + "': The property is not writable." );
			}
		}
	}

    /**
     * Looks the component up, creating it if needed, and applies one property as createObject
     * would. The empty Properties only absorbs annotation defaults, so those defaults are not
     * reapplied.
     */
    @Override
	public void setProperty(String pComponentName, String pPropertyName, String pPropertyValue) throws BusException {
		Object object = lookup(pComponentName);
		try {
			setObjectProperty(object, pComponentName, getDescriptorMapFromObject(object, pComponentName, new Properties()), pPropertyName, pPropertyValue);
		} catch (IntrospectionException e) {
			throw new BusException(e.getMessage());
		}
	}

	/**
	 * Parses the raw value against the current configurator and returns the expanded text; a null
	 * parse result becomes the empty string. A valueResolved event is sent only when expansion
	 * changed the text.
	 */
	private String expandPropertyValue(String pComponentName, String pPropertyName, String pValue) throws BusException {
		if( mPvParser == null ) {
			mPvParser = mPvParserFactory.getPropertyValueParser();
		}

		PropertyValue propertyValue = mPvParser.parse( pComponentName, pValue, mConfigurator );

        String returnValue;
        if( propertyValue == null ) {
			returnValue = "";
		}
		else {
            returnValue = propertyValue.getExpandedValue();
		}

        //Notify event aggregator
        if (!StringUtils.equals(pValue, returnValue)){
            mBusEventAggregator.valueResolved(pComponentName, pPropertyName, pValue, returnValue);
        }
		return returnValue;
	}

	private Map<String, Bus.Property> getDescriptorMapFromObject( Object o, String pComponentName, Properties pProperties ) throws IntrospectionException {
		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Getting BeanInfo for class " + o.getClass() );
		}

		BeanInfo bi = Introspector.getBeanInfo( o.getClass() );

		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Getting property descriptors from bean info " );
		}

		java.beans.PropertyDescriptor[] pd = bi.getPropertyDescriptors();

		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Retrieved " + pd.length + " properties" );
		}
		Map<String, Property> map = new HashMap<String, Property>();
		for( int i = 0; i < pd.length; i++ ) {

			if (!pd[i].getName().equals("class") && pd[i].getPropertyType() != null){

				map.put(pd[i].getName(), new BeanProperty(o, pComponentName, pd[i]));
			}
        }

        // Walks every superclass so inherited @Inject fields are found. The "m" prefix is stripped
        // when followed by an upper-case letter, then the name is uncapitalized when the next
        // letter is lower-case or there is none: "mFooBar" becomes "fooBar" and "mX" becomes "x",
        // while "mURL" stays "URL".
        for (Class theClass = o.getClass(); theClass != null; theClass = theClass.getSuperclass()){
		    // The subclass is visited first, so a superclass field mapping to the same name
		    // replaces the subclass entry in the map, while the default written first to
		    // pProperties stays.
		    for (Field f : theClass.getDeclaredFields()) {
			    Inject annotation = f.getAnnotation(Inject.class);
			    Nursery nursery = f.getAnnotation(Nursery.class);
			    if (annotation != null || nursery != null) {
                    // When both annotations are present, the @Inject value is used.
                    String defaultValue = annotation != null ? annotation.value() : nursery.value();
                    String propertyName = f.getName();
                    if (propertyName.startsWith("m") && Character.isUpperCase(propertyName.charAt(1))){
                        propertyName = propertyName.substring(1);
                        if (propertyName.length() == 1 || Character.isLowerCase(propertyName.charAt(1))){
                            propertyName = StringUtils.uncapitalize(propertyName);
                        }
                    }

                    if (!pProperties.containsKey(propertyName) && StringUtils.isNotBlank(defaultValue)){
				        pProperties.put(propertyName, defaultValue);
			        }
				    map.put(propertyName, new AnnotatedFieldProperty(propertyName, o, pComponentName, f));
			    }

		    }
        }

		return map;
	}

	/**
	 * Matches only the exact type returned by the descriptor; anything without an entry, such as a
	 * subclass of a registered type, falls through to the component transformer.
	 */
	private PropertyTransformer getPropertyTransformerFor(PropertyTransformer.PropertyDescriptor pDescriptor) {
		PropertyTransformer converter = mPropertyTransformers.get(pDescriptor.getPropertyType());
		if (converter == null) {
			converter = mFallbackTransformer;
		}
		return converter;
	}

    /**
     * Returns everything before the last slash: '/a/b/c' gives '/a/b', '/a' gives '', and a name
     * without a slash gives ''.
     */
    private String getPathFor(String componentName) {
        int i = componentName.lastIndexOf("/");
        if (i == -1 ){return "";}
        return componentName.substring(0, i);
    }

	/**
	 * Used for put-method arguments: a failed conversion is logged at debug level and the raw
	 * string is returned instead, leaving the type check in invokePutMethod to accept or reject
	 * the method.
	 */
	private Object transform( String pValue, PropertyTransformer.PropertyDescriptor pPropertyDescriptor,
			Method pMethod ) {
        try{
			PropertyTransformer transformer = getPropertyTransformerFor(pPropertyDescriptor);
			return transformer.transform(pPropertyDescriptor, pValue);
        }
		catch (Exception e){
			LOGGER.debug(String.format("Transforming values for method %s failed. '%s' cannot be transformed into type %s . " +
					"Will default to handling it as a java.lang.String", pMethod, pValue, pPropertyDescriptor.getPropertyType()), e);
		}

        return pValue;
	}

	/**
	 * Capitalizes the first letter of the property ('headers' becomes 'Headers') and scans all
	 * public methods, inherited ones included, for put, set or add with that suffix. Both
	 * arguments are converted, and the first method whose parameter types accept the converted
	 * values is invoked, in the order getMethods returns them. If none fits, the reasons are
	 * logged; failures are logged and reported, never thrown to the caller.
	 */
	private void invokePutMethod( String hashName, String keyName, Object object, String componentName, String value ) throws BusException {
		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "Invoking put method on property '" + hashName + "' with key '" + keyName + "' and value '" + value + "'" );
		}
        // Shared across candidates; each two-argument candidate overwrites both slots with its own
        // conversions.
        Object[] parameters = new Object[2];
        String hashNameCapitalized = hashName.substring(0, 1).toUpperCase() + hashName.substring(1);
        Method[] methods = object.getClass().getMethods();
		try {
			Method putMethod = null;
			String reason = "";

			for (Method method : methods) {
				if (method.getName().equals("put" + hashNameCapitalized)
						|| method.getName().equals("set" + hashNameCapitalized)
						|| method.getName().equals("add" + hashNameCapitalized)) {
					Class[] parameterTypes = method.getParameterTypes();

					if (parameterTypes.length == 2){  // only key/value methods are supported
						PropertyTransformer.PropertyDescriptor keyDescriptor = new PropertyTransformer.PropertyDescriptor(parameterTypes[0], componentName,
								method.getName(), method.getGenericParameterTypes()[0]);
						PropertyTransformer.PropertyDescriptor valueDescriptor = new PropertyTransformer.PropertyDescriptor(parameterTypes[1], componentName,
								method.getName(), method.getGenericParameterTypes()[1]);

						parameters[0] = transform( keyName, keyDescriptor, method );
						parameters[1] = transform( value, valueDescriptor, method );

                        // For array parameters the element class of the converted array is checked
                        // against the descriptor's type instead of the array class itself.
                        if (keyDescriptor.getPropertyType().isAssignableFrom(
                                keyDescriptor.isArrayProperty() ? parameters[0].getClass().getComponentType() : parameters[0].getClass()) &&
							valueDescriptor.getPropertyType().isAssignableFrom(
							valueDescriptor.isArrayProperty() ? parameters[1].getClass().getComponentType() : parameters[1].getClass() )
				    	) {
							putMethod = method;
							break;
						}
						else {
							reason += method + " is incompatible: First parameter was not a String.";
						}
					}
					else {
						reason += method + " is incompatible: The method with incorrect argument count (must be 2)";
					}
				}
			}

			if( putMethod != null ) {
                mBusEventAggregator.methodInvoked(componentName, putMethod.getName(), parameters);
				putMethod.invoke( object, parameters );
			}
			else {
				LOGGER.warn( "No compatible put/set/add methods were available for property '" + hashName + "' in class '" + object.getClass() + "'" );
				if( reason.length() > 0 ) {
					LOGGER.warn( reason );
				}
			}
		}
		catch( InvocationTargetException ite ) {
			LOGGER.warn( "Invoke write method on property '" + hashName + "' failed: parameters[0]=" + parameters[0], ite.getTargetException() );
			mBusEventAggregator.exceptionCaught( componentName, ite );
		}
		catch( Throwable ite ) {
			LOGGER.warn( "Invoke put method on property '" + hashName + "' failed: parameters[0]=" + parameters[0], ite );
			mBusEventAggregator.exceptionCaught( componentName, ite );
		}

	}

	/**
	 * Only one thread builds components on this bus at a time, and the same thread may re-enter
	 * through lookup. Reserved keys are consumed before the rest become properties: $alias
	 * short-circuits everything, while $class, $proxy, $policy, $depends.*, $log and $proxy.* keys
	 * are removed. The finally block always clears the in-progress mark and the NDC entry, even on
	 * failure, so a later lookup can retry.
	 */
	private synchronized Object createObject( String name ) throws BusException{
		// Another thread may have stored this name between its unlocked cache check in lookup and
		// acquiring this lock; returning the cached object avoids building a second singleton.
		if( weHaveObjectCalled( name ) ) {
			return lookup( name );
		}
		// Must come before weAreChecking: since creation holds the lock, a name already in
		// progress belongs to this thread and means a cycle, such as A depending on B that depends
		// on A.
		checkForRecursiveCondition( name );

		try {
			weAreChecking( name );

			Properties props = findPropertiesFor( name );

			if( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( "Retrieving the list of configured properties for component '" + name
						+ "' returns: " + props );
			}

            mBusEventAggregator.layersMerged(name, props);

			// An empty result means no layer defines the component, including '//' names on a bus
			// with no parent.
			if( props.size() <= 0 ) {
				if( LOOKUPLOGGER.isInfoEnabled() ) {
					LOOKUPLOGGER.info( "The component '" + name + "' did not exist in any of the "
							+ "configuration layers." );
				}

				throw new BusException( "The component called '" + name
						+ "' did not exist in any of the configuration layers." );
			}

			// An alias is resolved relative to this component's own name, and the target is
			// returned without being cached under the alias name, so each later lookup of the
			// alias resolves it again.
			String alias = (String) props.get( "$alias" );
			if( StringUtils.isNotBlank( alias ) ) {
				Object o = relativeLookup( alias, name );
                mBusEventAggregator.aliasFound(name, alias);
				return o;
			}

			String className = (String) props.get( "$class" );
			String proxy = (String) props.get( "$proxy" );
            // Defaults to singleton; any other value, compared case-insensitively, means a fresh
            // instance on every lookup.
            String policy = props.getProperty( "$policy", "singleton" );

            props.remove( "$class" );
			props.remove( "$proxy" );
			props.remove( "$policy" );

			List<String> dependees = new ArrayList<String>();
			// Collects and removes '$depends.' keys with at least one character after the prefix
			// ('$depends.a' qualifies, '$depends.' alone stays as an ordinary property); their
			// values are component names loaded before this one is instantiated.
			for( Iterator i = props.keySet().iterator(); i.hasNext(); ) {
				String key = (String) i.next();
				if( key.length() >= 10 && key.substring( 0, 9 ).equals( "$depends." ) ) {
					dependees.add( props.getProperty(key));
					i.remove();
				}
			}
			// A dependee that fails aborts this component's creation with a wrapping BusException.
			for( String dependee : dependees ) {
				try {
                    mBusEventAggregator.dependeeLookedUp(name, dependee);
					lookup( dependee );
				}
				catch( BusException e ) {
					throw new BusException( "The component required another component to load before it (" + dependee + ") but it failed to load.", e );
				}
			}

			final Object ret;
			Class theClass;

			if (LOOKUPLOGGER.isDebugEnabled()){LOOKUPLOGGER.debug( "Class set to " + className );}
			if( className != null ) {
				try {
					theClass = forName( className.trim() );
                    // Removes $log from props before injection; the level is set on the class's
                    // logger, so it is shared by every component of that class.
                    setInitialLogLevel(name, props, theClass);
                    ret = createNewInstance(name, mBusEventAggregator, theClass);
				}
				catch( ClassNotFoundException cnfe ) {
                    mBusEventAggregator.exceptionHandled(name, cnfe);
					LOOKUPLOGGER.warn( "No class with name '" + className + "' was found.", cnfe );
					throw new BusException( "No class with name '" + className + "'.", cnfe );
				}
				catch (BusException e){
					// A BusException from createNewInstance passes through unchanged; any other
					// failure is reported and rethrown as a RuntimeException, which lookupSafe
					// does not catch.
					throw e;
				}
				catch( Throwable e ) {
					LOOKUPLOGGER.warn( "Creating instance of class " + className + " resulted in ", e );
					mBusEventAggregator.exceptionCaught( name, e );
					throw new RuntimeException( e.getMessage(), e );
				}
			}
			else {
				LOOKUPLOGGER.error( "The component called '" + name + "' does not specify what class to use." );

				throw new BusException( "The component called '" + name + "' does not specify what class to use." );
			}

			// Registers the bare instance before property injection so getComponentNameFor can
			// name it while setters and referenced components run.
			constructorCalled(name, ret);

			// Must precede setObjectProperties so '$proxy.' keys are taken out of props and not
			// treated as component properties.
			Properties proxyProperties = extractProxyProperties (props);

			setObjectProperties( ret, name, props );
			// doStartService runs on the bare instance after all its properties are set and before
			// any proxy wrapping.
			callDoStartService( ret, name );

			// The object cached and returned is the proxy when one was configured and built,
			// otherwise the instance itself.
			Object wrappedObject = wrapInProxy(name, ret, proxy, theClass, proxyProperties);

            mBusEventAggregator.componentCreated(name);
			if( policy.equalsIgnoreCase( "singleton" ) ) {
				storeObject( wrappedObject, name );
			}

			return wrappedObject;
		}
		finally{
			weHaveFinishedChecking(name);
		}
	}

	/**
	 * Each strategy's exception is reported as handled and the next one tried; BusException only
	 * when all three fail.
	 */
	private Object createNewInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws BusException{

		for (NewInstanceStrategy strategy : sNewInstanceStrategies){
			try {
				return strategy.newInstance(pName, pBusEventAggregator, pClass);
			}
            catch (Exception e) {
                mBusEventAggregator.exceptionHandled(pName, e);
			}
		}

		LOOKUPLOGGER.warn( "Creating instance of class " + pClass + " failed " );
		throw new BusException("Unable to create instance for class '" + pClass + "'.");
	}

    /**
     * Accepts error, warn, info or debug in any letter case; an unknown value is logged and leaves
     * the level unchanged.
     */
    private void setInitialLogLevel(String name, Properties pProps, Class pTheClass) {
        Logger logger = Logger.getLogger(pTheClass);

        String level = (String) pProps.get( "$log" );
        pProps.remove( "$log" );

        if( level != null ) {
            LOGGER.debug( "Setting logging level of component '" + name + "'  to level: '" + level + "'" );
            if( level.equalsIgnoreCase( "error" ) ) {
                logger.setLevel( Level.ERROR );
            }
            else if( level.equalsIgnoreCase( "warn" ) ) {
                logger.setLevel( Level.WARN );
            }
            else if( level.equalsIgnoreCase( "info" ) ) {
                logger.setLevel( Level.INFO );
            }
            else if( level.equalsIgnoreCase( "debug" ) ) {
                logger.setLevel( Level.DEBUG );
            }
            else {
                LOGGER.warn( "The logging level of component '" + name + "' was set to an invalid level: '" + level + "'" );
            }
        }
    }

    /**
     * The handler class named by $proxy needs a public constructor taking Object; it receives the
     * component, gets the '$proxy.' properties and its own doStartService. The proxy implements
     * only the interfaces declared directly by the component's class, not those of its
     * superclasses. Any failure is logged and the unwrapped component is returned.
     */
    private Object wrapInProxy(String pComponentName, Object pComponent, String pProxyClass, Class pTheClass, Properties pProxyProperties) {
		Object wrappedObject = pComponent;

		if( pProxyClass != null ) {
			try {
				InvocationHandler handler = (InvocationHandler) forName( pProxyClass )
						.getConstructor( Object.class )
						.newInstance( pComponent );

                mBusEventAggregator.wrappedInProxy(pComponentName, pProxyClass);
				setObjectProperties( handler, pComponentName, pProxyProperties );
				callDoStartService( handler, pComponentName );
				wrappedObject = Proxy.newProxyInstance(
						pTheClass.getClassLoader(),
						pTheClass.getInterfaces(),
						new NurseryInvocationHandler( handler, pComponent ) );
			}
			catch( Exception e ) {
				LOGGER.error( "Exception when configuring proxy.", e );
			}
		}
		return wrappedObject;
	}

	/**
	 * Moves keys such as '$proxy.timeout' out of pProps into a new Properties as 'timeout'; a bare
	 * '$proxy.' key has nothing after the prefix and is left in place.
	 */
	private Properties extractProxyProperties(Properties pProps) {
		Properties proxyProperties = new Properties();
		// extract proxy-properties (i.e. any that are prefixed with "$proxy.")
		for (Iterator propsKeySetIterator = pProps.keySet().iterator(); propsKeySetIterator.hasNext(); ) {
			String propertyName = propsKeySetIterator.next().toString();
			if( propertyName.startsWith( PROXY_ATTRIBUTE_PREFIX_STRING ) && propertyName.length() > PROXY_ATTRIBUTE_PREFIX_STRING.length() ) {
				String proxyAttrKey = propertyName.substring(PROXY_ATTRIBUTE_PREFIX_STRING.length());
				String proxyAttrValue =  pProps.getProperty( propertyName );
				proxyProperties.setProperty( proxyAttrKey, proxyAttrValue );
				propsKeySetIterator.remove();
			}
		}
		return proxyProperties;
	}

	/**
	 * Replaces the name placeholder put by weAreChecking with the new instance; a missing entry
	 * only logs a warning.
	 */
	private void constructorCalled(String pName, Object pObject) {
		if (mNamesBeingChecked.containsKey(pName)){
			mNamesBeingChecked.put(pName, pObject);
		}else{
			LOGGER.warn(String.format("%s was not being created...", pName));
		}
	}

	/**
	 * Public so other code can load classes through this bus's loader; fails with
	 * IllegalStateException once shutdown has begun, which also blocks creating components.
	 */
	public Class forName (String pClazz) throws ClassNotFoundException{
		assureNotShutdown();
		if (mClassLoader == null){
			return Class.forName(pClazz);
		} 
		return mClassLoader.loadClass(pClazz);
	}

	private void checkForRecursiveCondition( String name ) throws RecursiveBusException {
		if( mNamesBeingChecked.containsKey( name ) ) {
			throw new RecursiveBusException( "Looking up component '" + name
					+ "' resulted in a circular lookup: " + mNamesBeingChecked.keySet() );
		}
	}

	/**
	 * Each call is paired with weHaveFinishedChecking in the finally block of createObject,
	 * keeping the per-thread NDC stack balanced.
	 */
	private void weAreChecking( String name ) {
		mNamesBeingChecked.put( name, name );
		NDC.push( "[*]" + name + "]" );
	}

	private void weHaveFinishedChecking( String name ) {
		NDC.pop();
		mNamesBeingChecked.remove( name );
	}

	/**
	 * The object is appended to the stop list before doStartService is looked up, so it is queued
	 * for doStopService at destroy even when it has no start method or its start fails. Failures
	 * are logged and reported, never rethrown, so component creation continues.
	 */
	private void callDoStartService( Object object, String pComponentName ) {
		mServiceStartSequence.add(new StartSequenceEntry(pComponentName, object));

		try {
			Method m = object.getClass().getMethod( "doStartService" );
			mBusEventAggregator.methodInvoked(pComponentName, m.getName(), null);
			m.invoke( object );
		}
		catch( NoSuchMethodException e ) {
			LOGGER.debug( "There is no valid doStartService method in class '"
					+ object.getClass().getName() + "'" );
		}
		catch( InvocationTargetException ite ) {
			LOGGER.error(
					"Invoking doStartService on class '" + object.getClass().getName()
							+ "' threw exception. ", ite.getTargetException());
            mBusEventAggregator.exceptionCaught(pComponentName, ite.getTargetException());
		}
		catch( Throwable t ) {
            LOGGER.error("doStartService on " + object.getClass() + " failed.", t);
            mBusEventAggregator.exceptionCaught(pComponentName, t);
		}

	}

	/**
	 * An AbstractNurseryService that is neither running nor idle is skipped. The method is looked
	 * up before that check, so an object without doStopService never reaches it. Errors are logged
	 * and reported, never rethrown, so destroy goes on stopping the rest.
	 */
	private void callDoStopService(Object object, String pComponentName) {
		try {
			Method m = object.getClass().getMethod( "doStopService" );

			if( object instanceof AbstractNurseryService ) {
				AbstractNurseryService service = (AbstractNurseryService) object;

				if(!service.isServiceRunning() && !service.isServiceIdle()) {
					LOGGER.debug( "The '" + service + "' service is not running, will not attempt to stop it." );
					return;
				}
			}

            mBusEventAggregator.methodInvoked(pComponentName, m.getName(), null);
			m.invoke( object );
		}
		catch( NoSuchMethodException e ) {
			LOGGER.debug( "There is no valid doStopService method in class '"
					+ object.getClass().getName() + "'" );
		}
		catch( InvocationTargetException ite ) {
			LOGGER.error(
					"Invoking doStopService on class '" + object.getClass().getName()
							+ "' threw exception. ", ite.getTargetException() );
            mBusEventAggregator.exceptionCaught(pComponentName, ite.getTargetException());
		}
		catch( Throwable t ) {
			LOGGER.error( "doStopService on " + object.getClass() + " failed.", t );
            mBusEventAggregator.exceptionCaught(pComponentName, t);
		}
	}

	/**
	 * Called only for singletons.
	 */
	private synchronized void storeObject( Object o, String name ) {
		mObjects.put( name, o );
	}

	private boolean weHaveObjectCalled( String name ) {
		return mObjects.containsKey( name );
	}

	/**
	 * Reads through whichever configurator is installed at call time, so '//' names follow the
	 * parent wrapper when setConfigurator installed one.
	 */
	private Properties findPropertiesFor( String name ) throws BusException {
		return mConfigurator.getPropertiesFor( name );
	}

	/**
	 * Returns a sorted snapshot of cached singleton names; non-singletons and components still
	 * being built are absent.
	 */
	@Override
	public Iterator getComponentNames() {
		TreeSet treeSet = new TreeSet( mObjects.keySet() );
		return treeSet.iterator();
	}

	@Override
	public void writeConfigurationFor(String pComponentName, Writer pWriter) throws IOException {
		mBusEventAggregator.report(pComponentName, pWriter);
	}

	@Override
	public void writeConfiguration(Writer pWriter) throws IOException {
		// With a wrapped MultipleConfigurator this is the HTML list from the toString in
		// setConfigurator.
		pWriter.write(mConfigurator.toString());
	}

	/**
	 * Initializes the bus by looking up the given bootstrapper component.
	 * 
	 * @param pBootStrapper
	 *            the name of the bootstrapper component
	 */
	void initialize( String pBootStrapper ) {
		// Failures are logged at debug level by lookupSafe and otherwise ignored, so a missing
		// bootstrapper leaves the bus usable.
		lookupSafe( pBootStrapper );
	}
	
	/**
	 * Uses '/Initial' as the bootstrapper name.
	 */
	void initialize(){
		initialize( "/Initial" );
	}
	
	/**
	 * Refused once shutdown has begun, so no child can join while destroy walks the children.
	 */
	synchronized void rememberChild(BusImpl pChild){
		assureNotShutdown();
		mChildren.put( pChild, "" );
	}
	
	synchronized void forgetChild (BusImpl pChild){
		assureNotShutdown();
		mChildren.remove( pChild );
	}

	/**
	 * A read-only view backed by the weak map, not a copy; entries may vanish as children are
	 * collected.
	 */
	@Override
	public synchronized Collection<Bus> getChildren() {
		return Collections.unmodifiableMap( mChildren ).keySet();
	}

	@Override
	public UUID getIdentifier(){
		return mUUID;
	}
	
	@Override
	public String getDisplayName(){
		return mDisplayName;
	}
	
	protected void setDisplayName (String pDisplayName){
		mDisplayName = pDisplayName;
	}

	/**
	 * Installs the configurator directly, without the '//' parent wrapper that setConfigurator
	 * adds.
	 */
	void setConfiguratorInternal( MultipleConfigurator pConfigurator ) {
		mConfigurator = pConfigurator;
	}

	public void shutdown(){
		destroy();
	}
	
	/**
	 * The first block makes a second destroy fail with IllegalStateException and stops new class
	 * loading and child registration. Children are destroyed and services stopped outside the
	 * lock. Only after every queued object has been stopped is the bus terminated, after which
	 * lookup fails.
	 */
	public void destroy() {
		synchronized (this){
			assureNotShutdown();
			markShutdown();
		}

		destroyChildren();
		mChildren.clear();

		stopServicesInReverseStartOrder();

		synchronized(this){
			assureNotTerminated();
			markTerminated();
		}
	}

	private void markShutdown(){
		mIsShutdown = true;
	}
	
	private void assureNotShutdown (){
		if (mIsShutdown){
			throw new IllegalStateException( String.format("Bus %s is shutting down.", getDisplayName()) );
		}
	}

	private void markTerminated(){
		mIsTerminated = true;
	}

	private void assureNotTerminated (){
		if (mIsTerminated){
			throw new IllegalStateException( String.format("Bus %s is terminated and cannot be used.", getDisplayName()) );
		}
	}


	public boolean isShutdown(){
		return mIsShutdown;
	}

	public boolean isTerminated(){
		return mIsTerminated;
	}

	public boolean isTerminating(){
		return mIsShutdown && !mIsTerminated;
	}

	/**
	 * Iterates the live children view. An IllegalStateException means that child's destroy is
	 * already under way and is ignored; other failures are logged so the remaining children are
	 * still destroyed.
	 */
	private void destroyChildren(){
		for (Bus bus : getChildren()){
			if (bus instanceof BusImpl){
				try {
					((BusImpl) bus).destroy();
				} catch(IllegalStateException e){
					// the child bus is already shutting down
				}
				catch (Exception e) {
					LOGGER.error("Destroying bus with name " + bus.getDisplayName() + " failed.", e);
				}
			}
		}
	}

	/**
	 * removeLast gives reverse start order: if A started before B, B is stopped first. The list is
	 * empty afterwards.
	 */
	private void stopServicesInReverseStartOrder(){
		while (!mServiceStartSequence.isEmpty()){
			StartSequenceEntry entry = mServiceStartSequence.removeLast();
			callDoStopService(entry.getService(), entry.getComponentName());
		}
	}

	/**
	 * Pairs a started object with the component name it was started for; equality and hash use
	 * both fields.
	 */
	private class StartSequenceEntry {
		private String mComponentName;
		private Object mService;

		public StartSequenceEntry(String pComponentName, Object pService) {
			mComponentName = pComponentName;
			mService = pService;
		}

		public String getComponentName() {
			return mComponentName;
		}

		public Object getService() {
			return mService;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StartSequenceEntry that = (StartSequenceEntry) o;

			if (mComponentName != null ? !mComponentName.equals(that.mComponentName) : that.mComponentName != null)
				return false;
			if (mService != null ? !mService.equals(that.mService) : that.mService != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = mComponentName != null ? mComponentName.hashCode() : 0;
			result = 31 * result + (mService != null ? mService.hashCode() : 0);
			return result;
		}
	}

	/**
	 * A transformer that resolves references to other components and values of static fields.
	 */
	class ComponentPropertyTransformer implements PropertyTransformer {

		/**
		 * For array properties the value is a comma-separated list: each trimmed entry is resolved
		 * on its own, entries that fail are dropped with a warning, and the array is created with
		 * the descriptor's type as element type, so '/a, /b' where '/b' fails yields a one-element
		 * array. A single value that cannot be resolved becomes IllegalArgumentException.
		 */
		public Object transform( PropertyTransformer.PropertyDescriptor pDescriptor, String pValue )
				throws IllegalArgumentException, BusException {

			if (pDescriptor.isArrayProperty()){
				String[] objectNames = StringUtils.split( pValue, "," );
				List<Object> objectList = new ArrayList<Object>();

				for( String objectName : objectNames) {
					try {
						objectList.add( transformSingleEntry( objectName.trim(), pDescriptor ) );
		            } catch (BusException e) {
			            LOGGER.warn( "Failed to add array component '" + objectName.trim() + "' for property '"
					            + pDescriptor.getName() + "' to '" + pDescriptor.getComponentName() + "'. Dropping component from array. ", e );
		            }
		        }

		        return objectList.toArray( (Object[]) Array.newInstance( pDescriptor.getPropertyType(), objectList.size() ) );

			}
            else {
                try {
					return transformSingleEntry( pValue.trim(), pDescriptor);
                }
                catch (BusException e) {
                    throw new IllegalArgumentException("'" + pValue + "' did not resolve to a component of type " + pDescriptor.getPropertyType(), e);
                }
            }
		}

		/**
		 * Values starting with '.' or '/' are component references resolved relative to the owning
		 * component, e.g. './db' on '/app/svc' is '/app/db'. Anything else names a static field of
		 * the property's own type, read with FieldUtils.
		 */
		private Object transformSingleEntry( String pValue, PropertyTransformer.PropertyDescriptor pPropertyDescriptor ) throws BusException {
			if( pValue.startsWith( "." ) || pValue.startsWith( "/" ) ) {

				return relativeLookup( pValue.trim(), pPropertyDescriptor.getComponentName() );

			}
			// Handle static fields
			else { // try getting the field
				try {
					return FieldUtils.readStaticField( pPropertyDescriptor.getPropertyType(), pValue );
				}
				catch( IllegalArgumentException e ) {
					throw new BusException( "No static field named '" + pValue + "' "
							+ "found in " + pPropertyDescriptor.getPropertyType(), e );
				}
				catch( IllegalAccessException e ) {
					throw new BusException( "Static field named '" + pValue + "' is not accessible"
							+ " in " + pPropertyDescriptor.getPropertyType(), e );
				}
			}

		}
	}

    /**
     * Looks up, and if needed creates, the component, then lists its properties; annotation
     * defaults go into a throwaway Properties. An introspection failure becomes a BusException
     * with no message or cause.
     */
    @Override
    public List<Property> getProperties(String pComponentName) throws BusException{
        try {
			return new ArrayList<Property>( getDescriptorMapFromObject( lookup(pComponentName), pComponentName, new Properties()).values() );
        } catch (IntrospectionException e) {
            throw new BusException();
        }
    }

	/**
	 * Shared base for bean and annotated-field properties: setValue expands, converts and writes,
	 * getValue reads. Subclasses supply the access checks, the descriptor and the raw read and
	 * write.
	 */
	abstract class AbstractProperty implements Property{

        private String mPropertyName;
        private Object mObject;
        private String mComponentName;

        AbstractProperty (Object pObject, String pPropertyName, String pComponentName){
            mObject = pObject;
            mPropertyName = pPropertyName;
            mComponentName = pComponentName;

        }

        public final String getName() {
            return mPropertyName;
        }

	    String getComponentName() {
            return mComponentName;
        }

        abstract PropertyTransformer.PropertyDescriptor createPropertyDescriptor();

		private Object transformValue( PropertyTransformer.PropertyDescriptor pPropertyDescriptor, String pValue ) throws BusException, IllegalArgumentException {
			PropertyTransformer converter = getPropertyTransformerFor(pPropertyDescriptor);
			return converter.transform(pPropertyDescriptor, pValue);
		}
        /**
         * A conversion failure (IllegalArgumentException) is logged and reported and the property
         * is left unset without an exception; a failure while writing is thrown as BusException,
         * which setObjectProperty logs. Calling it on a non-writable property throws
         * UnsupportedOperationException.
         */
        public final void setValue (String pValue) throws BusException{
			if (isWritable()) {
				PropertyTransformer.PropertyDescriptor descriptor = createPropertyDescriptor();
				final Object transformed;
				try {
					transformed = transformValue(descriptor, expandPropertyValue(mComponentName, getName(), pValue));
				}
				catch (IllegalArgumentException e) {
					LOGGER.error("Transforming property '" + getName() + "' with value '" + pValue + "' failed", e);
					mBusEventAggregator.exceptionCaught(mComponentName, e);
					return;
				}

                try{
					setValueImpl (mObject, transformed);
				}catch (Throwable ite){
					throw new BusException("Failed to set property '" + getName() + "'of type '" + descriptor.getPropertyType() + "': " +transformed+" on component '" + mComponentName + "'", ite);
				}
			}else{
				throw new UnsupportedOperationException("Write is not supported for property '" + getName() + "' on class " + mObject.getClass());
			}
        }
		/**
		 * Receives the value already expanded and converted to the property type.
		 */
		abstract void setValueImpl(Object pObject, Object pValue) throws Exception;

		public final Object getValue() throws Exception {
			if (isReadable()) {
				return getValueImpl(mObject );
			}else{
				throw new UnsupportedOperationException("Read is not supported for property '" + getName() + "' on class " + mObject.getClass());
			}
        }
		abstract Object getValueImpl(Object pObject) throws Exception;
    }

    /**
     * Backed by the JavaBeans getter and setter that Introspector found; readable or writable only
     * when the matching accessor exists.
     */
    class BeanProperty extends AbstractProperty {
        private Object mObject;
        private java.beans.PropertyDescriptor mPropertyDescriptor;

        BeanProperty(Object pObject, String pComponentName, java.beans.PropertyDescriptor pPropertyDescriptor) {
            super(pObject, pPropertyDescriptor.getName(), pComponentName);
            mObject = pObject;
            mPropertyDescriptor = pPropertyDescriptor;
        }

        public boolean isWritable() {
            return mPropertyDescriptor.getWriteMethod() != null;
        }

        public boolean isReadable() {
	        return mPropertyDescriptor.getReadMethod() != null;
        }

		@Override
		Object getValueImpl(Object pObject) throws Exception{
            return mPropertyDescriptor.getReadMethod().invoke(mObject);
        }

        public Class getPropertyType() {
            return mPropertyDescriptor.getPropertyType();
        }

        @Override PropertyTransformer.PropertyDescriptor createPropertyDescriptor() {
            return new PropertyTransformer.PropertyDescriptor(mPropertyDescriptor, getComponentName());
        }

        /**
         * Reports the call before invoking, so the aggregator records the attempt even when the
         * setter throws.
         */
        @Override
        void setValueImpl(Object pObject, Object pValue) throws Exception{
	        mBusEventAggregator.methodInvoked(getComponentName(), getName(), pValue);
            Method m = mPropertyDescriptor.getWriteMethod();
            m.invoke( mObject, pValue );
        }
    }

	class AnnotatedFieldProperty extends AbstractProperty {

		private Object mObject;
		private Field mField;

		public AnnotatedFieldProperty ( String pPropertyName, Object pObject, String pComponentName, Field pField){
			super(pObject, pPropertyName, pComponentName);
			mObject = pObject;
			mField = pField;
		}

		@Override public boolean isWritable() {
			return true;
		}

		@Override public boolean isReadable() {
			return true;
		}

		@Override Object getValueImpl(Object pObject) throws Exception {
	        mField.setAccessible(true);
            return mField.get(mObject);
        }

        public Class getPropertyType() {
            return mField.getType();
        }

        @Override void setValueImpl(Object pObject, Object pValue) throws Exception {
            mBusEventAggregator.fieldInvoked(getComponentName(), getName(), pValue);
            mField.setAccessible(true);
            mField.set( mObject, pValue );
        }

        /**
         * Wraps a java.beans.PropertyDescriptor without accessors whose type is overridden to the
         * field's type, and passes the field's generic type as well. That constructor throws
         * IntrospectionException for a null or empty property name, surfaced here as
         * UnsupportedOperationException.
         */
        @Override PropertyTransformer.PropertyDescriptor createPropertyDescriptor() {
	        try {
		        return new PropertyTransformer.PropertyDescriptor(new java.beans.PropertyDescriptor(getName(), null, null){
			        @Override
			        public synchronized Class<?> getPropertyType() {
				        return mField.getType();
			        }
		        }, getComponentName(), mField.getGenericType());
	        } catch (IntrospectionException e) {
		       throw new UnsupportedOperationException("Could not create property descriptor for " + getName() + " for object " + getComponentName());
	        }
        }
    }
}
