/*
 * Fills a protobuf builder from a JSONObject by matching each descriptor field name to a JSON key.
 * Nested message fields recurse with a fresh builder and are stored as built messages. Repeated
 * fields are read from JSON arrays element by element. Type mismatches and unsupported field types
 * surface as JsonProtoException, and JSONException is always wrapped.
 */
package com.ralrirex.app.qbrick;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonProtoParser {
  /**
   * Returns the builder it was given. JSON keys with no matching field are ignored, and fields
   * parsed before a failure stay set on the builder.
   */
  public static <BuilderType extends Message.Builder> BuilderType parse(JSONObject jsonObject, BuilderType builder)
      throws JsonProtoException {
    Descriptors.Descriptor descriptor = builder.getDescriptorForType();
    for (Descriptors.FieldDescriptor field : descriptor.getFields()) {
      final String fieldName = field.getName();
      // An absent key leaves the builder's existing value for that field as it was.
      if (!jsonObject.has(fieldName)) {
        continue;
      }
      Descriptors.FieldDescriptor.JavaType fieldType = field.getJavaType();
      if (!field.isRepeated()) {
        Object value = getValueFromObject(jsonObject, fieldName, fieldType);
        if (fieldType == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
          // newBuilderForField gives an empty builder for the field's message type, which the
          // recursive call fills and build() completes.
          value = parse((JSONObject) value, builder.newBuilderForField(field)).build();
        }
        builder.setField(field, value);
      } else {
        final JSONArray jsonArray;
        try {
          // A repeated field whose JSON value is not an array fails here.
          jsonArray = jsonObject.getJSONArray(fieldName);
        } catch (JSONException e) {
          throw new JsonProtoException(e);
        }
        for (int i = 0; i < jsonArray.length(); ++i) {
          Object value = getValueFromArray(jsonArray, i, fieldType);
          if (fieldType == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
            value = parse((JSONObject) value, builder.newBuilderForField(field)).build();
          }
          // Elements are appended after any values already in the builder, so parsing twice into
          // one builder doubles the list.
          builder.addRepeatedField(field, value);
        }
      }
    }

    return builder;
  }

  /**
   * Picks the org.json getter matching the field's Java type; JSONException from a missing or
   * incompatible value becomes JsonProtoException.
   */
  private static Object getValueFromObject(JSONObject jsonObject,
                                           String fieldName,
                                           Descriptors.FieldDescriptor.JavaType fieldType) throws JsonProtoException {
    try {
      switch (fieldType) {
        case INT:     return jsonObject.getInt(fieldName);
        case LONG:    return jsonObject.getLong(fieldName);
        // The JSON number is read as a double and narrowed, so precision beyond float is lost.
        case FLOAT:   return (float)jsonObject.getDouble(fieldName);
        case DOUBLE:  return jsonObject.getDouble(fieldName);
        case BOOLEAN: return jsonObject.getBoolean(fieldName);
        case STRING:  return jsonObject.getString(fieldName);
        case MESSAGE: return jsonObject.getJSONObject(fieldName);
        // ENUM and BYTE_STRING fields, among any others not listed, are rejected here.
        default:
          throw new JsonProtoException("Unsupported field type " + fieldType.name());
      }
    } catch (JSONException e) {
      throw new JsonProtoException(e);
    }
  }

  /**
   * Same type mapping as getValueFromObject, applied to one array element by index.
   */
  private static Object getValueFromArray(JSONArray jsonArray,
                                           int i,
                                           Descriptors.FieldDescriptor.JavaType fieldType) throws JsonProtoException {
    try {
      switch (fieldType) {
        case INT:     return jsonArray.getInt(i);
        case LONG:    return jsonArray.getLong(i);
        case FLOAT:   return (float) jsonArray.getDouble(i);
        case DOUBLE:  return jsonArray.getDouble(i);
        case BOOLEAN: return jsonArray.getBoolean(i);
        case STRING:  return jsonArray.getString(i);
        case MESSAGE: return jsonArray.getJSONObject(i);
        default:
          throw new JsonProtoException("Unsupported field type " + fieldType.name());
      }
    } catch (JSONException e) {
      throw new JsonProtoException(e);
    }
  }
}
