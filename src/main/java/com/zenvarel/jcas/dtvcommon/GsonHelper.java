/*
 * Converts between JSON and plain Java objects with Gson by reading and writing an object's public
 * fields through reflection. On output, OrderedSerializer writes the fields in an order taken from
 * JsonOutputFormat and skips fields marked JsonOutputIgnore. On input, ValidatorDeserializer
 * builds the object with its no-argument constructor and fills each public, non-static field found
 * in the JSON. It drops any value that the field's define or range annotation rejects. Both
 * classes use JsonOutputIgnore and the ROBO_DATA name to exclude fields, and each has a getGson
 * helper that registers one shared instance for a class and the classes declared directly inside
 * it.
 */
package com.zenvarel.jcas.dtvcommon;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class GsonHelper {
    /**
     * A public field with exactly this name is never written to JSON by the serializer and never
     * read from JSON by the deserializer.
     */
    private static final String ROBO_DATA = "__robo_data__";

    //*************************** output json start
    @Target(value = ElementType.FIELD)
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface JsonOutputIgnore {
    }
    /**
     * A field with no JsonOutputFormat, or with one that leaves order at its default, sorts with
     * Integer.MAX_VALUE, so it comes after every field given a smaller order.
     */
    @Target(value = ElementType.FIELD)
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface JsonOutputFormat {
        /**
         * Specify the generated json element order of member in json output. Elements are
         * sorted based on these values in ascending order. If you want to determine the order,
         * you must specify value across all members.
         */
        int order() default Integer.MAX_VALUE;
    }
    /**
     * Used for whole objects, so one registered instance controls the member order of every type
     * it is registered for, including nested ones reached through context.serialize.
     */
    public static class OrderedSerializer implements JsonSerializer<Object> {
        /**
         * Adds registrations to the caller's builder and then builds from it. Only inClass, its
         * directly declared member classes and Pair are covered; a class nested two levels deep,
         * or another class used as a field type, falls back to Gson's default handling.
         */
        public static Gson getGson(Class<?> inClass, GsonBuilder gsonBuilder, OrderedSerializer serializer) {
            gsonBuilder.registerTypeAdapter(Pair.class, serializer);
            gsonBuilder.registerTypeAdapter(inClass, serializer);
            for (Class<?> subClass : inClass.getDeclaredClasses()) {
                gsonBuilder.registerTypeAdapter(subClass, serializer);
            }
            return gsonBuilder.create();
        }
        @Override
        public JsonElement serialize(Object obj, Type type, JsonSerializationContext context) {
            // Reads fields from the runtime class rather than the declared type, so a subclass
            // instance also writes the public fields that exist only on the subclass.
            Class<?> dynamicClass = obj.getClass();
            class FieldRecord {
                final int order;
                final Field field;
                FieldRecord(int order, Field field) {
                    this.order = order;
                    this.field = field;
                }
            }
            List<FieldRecord> fields = new ArrayList<>();
            // getFields returns public fields only, including inherited ones; private and package
            // fields never appear in the output.
            for (Field field : dynamicClass.getFields()) {
                if (!ROBO_DATA.equals(field.getName()) && field.getAnnotation(JsonOutputIgnore.class) == null) {
                    int order = Integer.MAX_VALUE;
                    JsonOutputFormat jsonOutputFormat = field.getAnnotation(JsonOutputFormat.class);
                    if (jsonOutputFormat != null) {
                        order = jsonOutputFormat.order();
                    }
                    fields.add(new FieldRecord(order, field));
                }
            }
            // List.sort is stable, so fields with equal order keep the order getFields returned.
            // For example, fields annotated 2, unannotated and 1 come out as 1, 2, then the
            // unannotated one.
            fields.sort(Comparator.comparingInt(o -> o.order));

            JsonObject json = new JsonObject();
            for (FieldRecord fieldRecord : fields) {
                Field field = fieldRecord.field;
                try {
                    // Delegates each value back to Gson, so a field whose type is also registered
                    // here is itself written in annotated order.
                    JsonElement member = context.serialize(field.get(obj));
                    json.add(field.getName(), member);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }
    }
    //*************************** output json end

    //*************************** input json start
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface IntDefines {
        /**
         * Lists the only accepted values for an int or Integer field. Left at the empty default,
         * it rejects every value.
         */
        int[] value() default {};
    }

    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface StringDefines {
        String[] value() default {};
    }

    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface FloatRange {
        /**
         * The infinite defaults leave a side open, so FloatRange(from = 0) accepts any float from
         * 0 upward.
         */
        float from() default Float.NEGATIVE_INFINITY;

        float to() default Float.POSITIVE_INFINITY;

        boolean fromInclusive() default true;

        boolean toInclusive() default true;
    }

    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface DoubleRange {
        /**
         * Both ends are inclusive; unlike FloatRange, there is no flag to exclude a bound.
         */
        double from() default Double.NEGATIVE_INFINITY;

        double to() default Double.POSITIVE_INFINITY;
    }

    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface IntRange {
        int from() default Integer.MIN_VALUE;

        int to() default Integer.MAX_VALUE;
    }

    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface LongRange {
        long from() default Long.MIN_VALUE;

        long to() default Long.MAX_VALUE;
    }

    /**
     * Builds objects field by field, so one bad or invalid member is skipped and the other members
     * are still filled.
     */
    public static class ValidatorDeserializer implements JsonDeserializer<Object> {
        private static final String TAG = "Deserializer";

        /**
         * Registers the same instance for inClass and its directly declared member classes, then
         * builds from the caller's builder.
         */
        public static Gson getGson(Class<?> inClass, GsonBuilder gsonBuilder, ValidatorDeserializer deserializer) {
            gsonBuilder.registerTypeAdapter(inClass, deserializer);
            for (Class<?> subClass : inClass.getDeclaredClasses()) {
                gsonBuilder.registerTypeAdapter(subClass, deserializer);
            }
            return gsonBuilder.create();
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Object object = null;
            try {
                // Loads the target class from its type name, so the type must be a plain class
                // that Class.forName can resolve; any failure is caught below and null is
                // returned.
                Class<?> dynamicClass = Class.forName(typeOfT.getTypeName());
                // Needs an accessible no-argument constructor. Fields the JSON does not set keep
                // the values this constructor gives them.
                object = dynamicClass.newInstance();

                // If the JSON is not an object, this throws after the instance exists, so the
                // freshly constructed object is returned unfilled.
                JsonObject jsonObject = json.getAsJsonObject();
                // Unlike the serializer, static public fields are skipped here.
                for (Field field : dynamicClass.getFields()) {
                    if (!ROBO_DATA.equals(field.getName())
                            && field.getAnnotation(JsonOutputIgnore.class) == null
                            && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        // Errors are caught per field inside setValue, so one failure does not
                        // stop the loop.
                        setValue(jsonObject, context, object, field);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        private void setValue(JsonObject jsonObject, JsonDeserializationContext context, Object object, Field field) {
            try {
                // skip fields that are absent from the json
                if (!jsonObject.has(field.getName())) {
                    return;
                }

                // getType passes generic arguments along, so a collection field gets its element
                // type rather than a raw type.
                Object value = context.deserialize(jsonObject.get(field.getName()), getType(field));
                // A rejected value is not assigned, leaving the constructor's value in the field.
                if (!checkValidationFailed(field, value)) {
                    field.set(object, value);
                }
            } catch (Exception e) {
                // Conversion errors, such as a string where a number is expected, only log a
                // warning and leave the field unchanged.
                Log.w(TAG, "error while parsing: " + field.getName() + ", " + e);
            }
        }

        /**
         * For a field declared as List<String>, this returns a type that carries the String
         * argument; for a non-generic field, it returns the plain class.
         */
        private Type getType(Field field) {
            Type type = field.getType();
            if (field.getGenericType() instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
                type = TypeToken.getParameterized(type, parameterizedType.getActualTypeArguments()).getType();
            }
            return type;
        }

        /**
         * Returns true when the value must be rejected. The first annotation that fits the field's
         * type decides the result, and annotations after it are not checked. For example,
         * IntDefines({1, 2}) on an int field with value 3 logs a warning and returns true.
         */
        private boolean checkValidationFailed(Field field, Object value) {
            for (Annotation annotation : field.getAnnotations()) {
                if (annotation instanceof IntDefines) {
                    // IntDefines on a field that is not an int is ignored, and the loop moves to
                    // the next annotation.
                    if (field.getType() != int.class && field.getType() != Integer.class) {
                        continue;
                    }
                    if (Arrays.stream(((IntDefines) annotation).value()).noneMatch(s -> Objects.equals(s, value))) {
                        Log.w(TAG, field.getName() + ", invalid value: " + value);
                        return true;
                    }
                    return false;
                } else if (annotation instanceof StringDefines) {
                    if (field.getType() != String.class) {
                        continue;
                    }
                    // A JSON null becomes null here, which equals no listed string, so it is
                    // rejected.
                    if (Arrays.stream(((StringDefines) annotation).value()).noneMatch(s -> Objects.equals(s, value))) {
                        Log.w(TAG, field.getName() + ", invalid value: " + value);
                        return true;
                    }
                    return false;
                } else if (annotation instanceof FloatRange) {
                    final FloatRange floatRange = (FloatRange) annotation;
                    //noinspection ConstantConditions
                    if ((field.getType() == float.class
                            || field.getType() == Float.class)
                            //noinspection ConstantConditions
                            && value instanceof Float) {
                        float v = (float) value;
                        // Each bound may be excluded. With from = 0 and fromInclusive = false, 0
                        // is rejected and 0.5 is accepted. A null value fails the instanceof test
                        // above, so this annotation is passed over.
                        if (v < floatRange.from() || !floatRange.fromInclusive() && v == floatRange.from()
                                || v > floatRange.to() || !floatRange.toInclusive() && v == floatRange.to()
                        ) {
                            Log.w(TAG, field.getName() + ", invalid value: " + value);
                            return true;
                        }
                        return false;
                    }
                } else if (annotation instanceof DoubleRange) {
                    final DoubleRange doubleRange = (DoubleRange) annotation;
                    //noinspection ConstantConditions
                    if ((field.getType() == double.class
                            || field.getType() == Double.class)
                            //noinspection ConstantConditions
                            && value instanceof Double) {
                        double v = (double) value;
                        // With from = 1.0 and to = 2.0, the values 1.0 and 2.0 pass and 2.5 is
                        // rejected.
                        if (v < doubleRange.from()
                                || v > doubleRange.to()
                        ) {
                            Log.w(TAG, field.getName() + ", invalid value: " + value);
                            return true;
                        }
                        return false;
                    }
                } else if (annotation instanceof IntRange) {
                    final IntRange intRange = (IntRange) annotation;
                    if ((field.getType() == int.class
                            || field.getType() == Integer.class)
                            && value instanceof Integer) {
                        int v = (int) value;
                        // With from = 0 and to = 10, the value -1 is rejected and 10 is accepted.
                        if (v < intRange.from() || v > intRange.to()
                        ) {
                            Log.w(TAG, field.getName() + ", invalid value: " + value);
                            return true;
                        }
                        return false;
                    }
                } else if (annotation instanceof LongRange) {
                    final LongRange longRange = (LongRange) annotation;
                    //noinspection ConstantConditions
                    if ((field.getType() == long.class
                            || field.getType() == Long.class)
                            //noinspection ConstantConditions
                            && value instanceof Long) {
                        long v = (long) value;
                        if (v < longRange.from() || v > longRange.to()
                        ) {
                            Log.w(TAG, field.getName() + ", invalid value: " + value);
                            return true;
                        }
                        return false;
                    }
                }
            }
            // No annotation applied to this field's type and value, so the value is accepted.
            return false;
        }
    }
    //*************************** input json end
}
