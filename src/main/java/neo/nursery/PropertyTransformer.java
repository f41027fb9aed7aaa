/*
 * Declares how a configured string is converted into a typed property value. PropertyDescriptor
 * describes the target property in a flattened form for transformers: an array becomes its element
 * type plus a flag, an enum becomes Enum.class plus the concrete enum class, and generic type
 * arguments become a list of classes.
 */
package neo.nursery;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public interface PropertyTransformer {

  class PropertyDescriptor {

    private String mComponentName;
    private Class<?> mPropertyType;
    private boolean mArrayProperty;
    private List<Class<?>> mGenericTypes;
    private String mName;
    private Class<?> mEnumType;

    /**
     * The generic type is taken from the setter's first parameter. A property without a setter
     * passes null, so its generic list stays empty.
     */
    PropertyDescriptor(java.beans.PropertyDescriptor pPropertyDescriptor, String pComponentName) {
      this(pPropertyDescriptor.getPropertyType(),
              pComponentName,
              pPropertyDescriptor.getName(),
              pPropertyDescriptor.getWriteMethod() == null ? null : pPropertyDescriptor.getWriteMethod().getGenericParameterTypes()[0]);
    }

    PropertyDescriptor(java.beans.PropertyDescriptor pPropertyDescriptor, String pComponentName, Type pGenericType) {
      this(pPropertyDescriptor.getPropertyType(), pComponentName, pPropertyDescriptor.getName(), pGenericType);
    }

    PropertyDescriptor(Class pTheClass, String pComponentName, String pPropertyName, Type pGenericType) {
      // Only one array level is unwrapped. For example, a Color[] enum property gives
      // mArrayProperty true, mPropertyType Enum.class and mEnumType Color.
      mArrayProperty = pTheClass.isArray();
      if (mArrayProperty) {
        pTheClass = pTheClass.getComponentType();
      }
      if (pTheClass.isEnum()) {
        mPropertyType = Enum.class;
        mEnumType = pTheClass;
      } else {
        mPropertyType = pTheClass;
      }
      mComponentName = pComponentName;
      mName = pPropertyName;
      mGenericTypes = new ArrayList<>();
      // For List<String> this records [String]. A type argument that is not a plain class, such as
      // a wildcard or List<Integer>, is recorded as Object.class.
      if (pGenericType instanceof ParameterizedType) {
        ParameterizedType parameterizedType = (ParameterizedType) pGenericType;
        for (Type theType : parameterizedType.getActualTypeArguments()) {
          if (theType instanceof Class) {
            mGenericTypes.add((Class) theType);
          } else {
            mGenericTypes.add(Object.class);
          }
        }
      }
    }

    public String getName() {
      return mName;
    }

    public String getComponentName() {
      return mComponentName;
    }

    public Class<?> getPropertyType() {
      return mPropertyType;
    }

    public Class<?> getEnumType() {
      return mEnumType;
    }

    public boolean isArrayProperty() {
      return mArrayProperty;
    }

    public List<Class<?>> getGenericParameterTypes() {
      return mGenericTypes;
    }
  }

  Object transform(PropertyDescriptor pPropertyDescriptor, String pValue) throws IllegalArgumentException, BusException;
}
