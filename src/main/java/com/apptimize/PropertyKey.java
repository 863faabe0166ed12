package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * One property of a kind of view that the visual editor can read and set: it reads the value
 * (T) from a view (U) and gives it in its JSON form (V), and sets a JSON value on a view.
 * The setter methods are the ones whose calls by the app make the binding set its value again.
 */
public class PropertyKey<T, U extends View, V> extends CapturedCallStack {
    interface Getter<T, U> {
        T get(U view);
    }

    interface Setter<T, U> {
        void set(U view, T value);
    }

    interface Codec<T, V> {
        V encode(T value);
    }

    private final String name;
    private final ViewListener listener;
    private final Class<U> viewType;
    private final Getter<T, U> getter;
    private final Setter<T, U> setter;
    private final Codec<T, V> toJson;
    private final Codec<V, T> fromJson;
    private final List<Method> methods = new ArrayList<Method>();

    PropertyKey(String name, ViewListener listener, Class<U> viewType, Getter<T, U> getter,
                Setter<T, U> setter, Codec<T, V> toJson, Codec<V, T> fromJson, Method method) {
        this.name = name;
        this.listener = listener;
        this.viewType = viewType;
        this.getter = getter;
        this.setter = setter;
        this.toJson = toJson;
        this.fromJson = fromJson;
        if (method != null) {
            methods.add(method);
        }
    }

    /** A key that sets its value through the given setter method and cannot read it back. */
    @SuppressWarnings("unchecked")
    public static PropertyKey create(String name, Object flags, ViewListener listener, Object method) {
        final Method setterMethod = (Method) method;
        Class<View> type = setterMethod != null ? (Class<View>) setterMethod.getDeclaringClass() : View.class;
        return new PropertyKey<Object, View, Object>(name, listener, type, null,
                new Setter<Object, View>() {
                    @Override
                    public void set(View view, Object value) {
                        if (setterMethod == null) {
                            throw new BindException("");
                        }
                        try {
                            setterMethod.invoke(view, value);
                        } catch (Exception e) {
                            throw new BindException(e.getMessage());
                        }
                    }
                }, null, null, setterMethod);
    }

    /** A key whose value is read and set by an accessor, given in JSON as it is. */
    static <T, U extends View> PropertyKey<T, U, Object> of(String name, final PropertyAccessor<T, U> accessor,
                                                              Codec<T, Object> toJson, Codec<Object, T> fromJson) {
        Method method;
        try {
            method = accessor.getSetterMethod();
        } catch (NoSuchMethodException e) {
            method = null;
        }
        return new PropertyKey<T, U, Object>(name, new ViewListener(), accessor.getTargetClass(),
                new Getter<T, U>() {
                    @Override
                    public T get(U view) {
                        return accessor.getStyle(view);
                    }
                },
                new Setter<T, U>() {
                    @Override
                    public void set(U view, T value) {
                        accessor.applyStyle(view, value);
                    }
                }, toJson, fromJson, method);
    }

    /** A key read and set by the given functions; a null getter makes it write-only. */
    static <T, U extends View> PropertyKey<T, U, Object> of(String name, Class<U> viewType, Getter<T, U> getter,
                                                              Setter<T, U> setter, Codec<T, Object> toJson,
                                                              Codec<Object, T> fromJson, Method method) {
        return new PropertyKey<T, U, Object>(name, new ViewListener(), viewType, getter,
                setter, toJson, fromJson, method);
    }

    boolean appliesTo(View view) {
        return viewType.isInstance(view);
    }

    boolean isReadable() {
        return getter != null;
    }

    /** The view's value in its JSON form (null for a write-only key). */
    public Object readValue(View view) {
        if (getter == null) {
            return null;
        }
        T value = getter.get(viewType.cast(view));
        if (value == null) {
            return null;
        }
        return toJson != null ? toJson.encode(value) : value;
    }

    /** Sets the value given in its JSON form on the view. */
    @SuppressWarnings("unchecked")
    public void writeValue(View view, Object json) {
        if (!appliesTo(view)) {
            throw new BindException(name);
        }
        T value = fromJson != null && json != null ? fromJson.encode((V) json) : (T) json;
        setter.set(viewType.cast(view), value);
    }

    /** Tells the listener that the app called one of this key's setter methods on the view. */
    void onSetterCalled(BindingNode node, Method method) {
        if (node != null && methods.contains(method)) {
            listener.onSetterCalled(node, this, method);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Method> getMethods() {
        return methods;
    }
}
