/*
 * Plugs into Retrofit as its Converter and uses Jackson's streaming API in both directions.
 * fromBody turns the Retrofit Type into a class name through getClassName and creates an instance
 * by reflection. It then hands that instance a parser already placed on the first token. toBody
 * has a StreamingJsonConverter write itself through a JsonGenerator into a string, then wraps the
 * UTF-8 bytes in JsonTypedOutput, which reports them as application/json.
 */
package com.fenrilix.clouddrive.service.converters;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

import timber.log.Timber;

/**
 * Converts from json to object of specific class and from StreamingJsonConverter objects to json.
 */
public class JsonConverter implements Converter{
    /**
     * Prefix that Class.toString puts before class types; a string such as "interface X" does not
     * match and is returned whole.
     */
    static String NAME_PREFIX = "class ";

    private JsonFactory factory = new JsonFactory();

    /**
     * The target type needs a public no-argument constructor and a public fromJson(JsonParser)
     * method; any failure is logged and thrown as a ConversionException.
     */
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        Object object = null;
        try {
            String clazzName = getClassName(type);
            // A parameterized type's string keeps its type arguments, so Class.forName fails for
            // it.
            Class<?> clazz = Class.forName(clazzName);
            object =  clazz.newInstance();
            Method fromJsonMethod = clazz.getMethod("fromJson", JsonParser.class);
            JsonParser parser = factory.createParser(body.in());
            // Moves the parser onto the first token, typically START_OBJECT, so fromJson starts on
            // the value rather than before it.
            parser.nextToken();
            // An exception thrown inside fromJson arrives wrapped in InvocationTargetException and
            // is converted below like the others.
            fromJsonMethod.invoke(object, parser);

        } catch (IOException | ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Timber.e(e, "Error parsing json response");
            throw new ConversionException(e);
        }

        return object;
    }

    @Override
    public TypedOutput toBody(Object object) {
        if(object instanceof StreamingJsonConverter){
            StreamingJsonConverter streamingJsonConverter = (StreamingJsonConverter) object;

            String json = "";
            try {
                JsonFactory jsonFactory = new JsonFactory();
                StringWriter writer = new StringWriter();
                JsonGenerator generator = jsonFactory.createGenerator(writer);
                streamingJsonConverter.toJson(generator);
                // Closing flushes the generator's buffered output into the StringWriter; reading
                // the writer before this could miss part of the JSON.
                generator.close();
                json = writer.toString();
            } catch (IOException e) {
                // The failure is only logged, so json keeps its initial value and a body is still
                // built from it.
                Timber.e(e, "Could not convert object to json string");
            }
            try {
                return new JsonTypedOutput(json.getBytes("UTF-8"));
            } catch (IOException e) {
                // Every Java platform must support UTF-8, so an UnsupportedEncodingException is
                // not expected here.
                throw new AssertionError(e);
            }
        }
        else{
            return null;
        }
    }

    /**
     * Fixed in-memory body whose length is the byte count, so a multi-byte character such as "é"
     * adds two.
     */
    private static class JsonTypedOutput implements TypedOutput {
        private final byte[] jsonBytes;

        JsonTypedOutput(byte[] jsonBytes) {
            this.jsonBytes = jsonBytes;
        }

        @Override
        public String fileName() {
            return null;
        }

        @Override
        public String mimeType() {
            return "application/json; charset=UTF-8";
        }

        @Override
        public long length() {
            return jsonBytes.length;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(jsonBytes);
        }
    }

    /**
     * If the type has the name "class net.fenrilix.Test" this methods returns
     * the string "net.fenrilix.Test"
     */
    private static String getClassName(Type type)
    {
        String result = type.toString();
        if(result.startsWith(NAME_PREFIX)){
            return result.substring(NAME_PREFIX.length());
        }
        return result;
    }


    /**
     * Finds a method by name, ignoring case.
     */
    public static Method getMethod(Method[] methods, String name)
    {
        // Returns the first match in array order, so names differing only in case resolve to
        // whichever comes first; null when none matches.
        for(Method method : methods){
            if(method.getName().equalsIgnoreCase(name)){
                return method;
            }
        }
        return null;
    }
}
