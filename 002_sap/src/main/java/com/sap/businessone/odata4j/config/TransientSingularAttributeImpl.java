/*
 * Adapts a plain reflected Field to the JPA SingularAttribute interface, so the field can be
 * handled like a metamodel attribute. The name, Java member and types come from the field. Every
 * other answer is fixed: the attribute is basic, optional, singular, and not an id, version,
 * association or collection, with no declaring type. getType wraps the field's class in the nested
 * BaseType, which reports BASIC persistence.
 */
package com.sap.businessone.odata4j.config;

import java.lang.reflect.Field;
import java.lang.reflect.Member;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

public class TransientSingularAttributeImpl<X, T> implements SingularAttribute<X, T> {

    private Field attrField;

    public TransientSingularAttributeImpl(Field field) {
        this.attrField = field;
    }

    @Override
    public ManagedType<X> getDeclaringType() {
        return null;
    }

    @Override
    public Member getJavaMember() {
        return this.attrField;
    }

    @Override
    public Class<T> getJavaType() {
        // This is an unchecked cast, so a mismatch with T shows up only where the result is used;
        // a primitive field yields a class such as int.class.
        return (Class<T>) this.attrField.getType();
    }

    @Override
    public String getName() {
        return this.attrField.getName();
    }

    @Override
    public Attribute.PersistentAttributeType getPersistentAttributeType() {
        return Attribute.PersistentAttributeType.BASIC;
    }

    public boolean isAssociation() {
        return false;
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public Class<T> getBindableJavaType() {
        return (Class<T>) this.attrField.getType();
    }

    public Bindable.BindableType getBindableType() {
        return Bindable.BindableType.SINGULAR_ATTRIBUTE;
    }

    @Override
    public Type<T> getType() {
        // Each call creates a new BaseType, and BaseType keeps identity equality, so two calls
        // return objects that are not equal.
        return new BaseType<T>(getJavaType());
    }

    @Override
    public boolean isId() {
        return false;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    public boolean isVersion() {
        return false;
    }

    static class BaseType<X> implements Type<X> {
        public final Class<X> cls;
        protected BaseType(Class<X> cls) {
            this.cls = cls;
        }

        @Override
        public final Class<X> getJavaType() {
            return cls;
        }
        @Override
        public String toString() {
            // Gives the fully qualified class name, for example java.lang.String.
            return cls.getName();
        }
        @Override
        public javax.persistence.metamodel.Type.PersistenceType getPersistenceType() {
            return PersistenceType.BASIC;
        }
    }
}
