/*
 * Tests for JsonProtoParser against a protobuf schema built at run time, plus small parsing checks
 * on QbrickScreen, Poll and KeyValuePair. ITEM is built once from a FileDescriptorProto holding
 * the messages Sub and Item. builder() fills a DynamicMessage builder from text format, so an
 * expected message can be compared by equality with what the parser produced.
 */
package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.TextFormat;
import com.ralrirex.app.qbrick.model.KeyValuePair;
import com.ralrirex.app.qbrick.model.Poll;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
  /** message Item (proto2); field numbers follow declaration order. */
  static final Descriptors.Descriptor ITEM = item();

  /**
   * Each message-typed field points at ".t.Sub"; the leading dot makes the name absolute within
   * package t.
   */
  private static FieldDescriptorProto field(String name, int number, Type type, Label label) {
    FieldDescriptorProto.Builder f = FieldDescriptorProto.newBuilder()
        .setName(name).setNumber(number).setType(type).setLabel(label);
    return (type == Type.TYPE_MESSAGE ? f.setTypeName(".t.Sub") : f).build();
  }

  private static Descriptors.Descriptor item() {
    Label opt = Label.LABEL_OPTIONAL, rep = Label.LABEL_REPEATED;
    try {
      return Descriptors.FileDescriptor.buildFrom(FileDescriptorProto.newBuilder()
          .setName("t.proto").setPackage("t")
          .addMessageType(DescriptorProto.newBuilder().setName("Sub")
              .addField(field("s", 1, Type.TYPE_STRING, opt)))
          .addMessageType(DescriptorProto.newBuilder().setName("Item")
              .addField(field("name", 1, Type.TYPE_STRING, opt))
              .addField(field("n", 2, Type.TYPE_INT32, opt))
              .addField(field("big", 3, Type.TYPE_INT64, opt))
              .addField(field("f", 4, Type.TYPE_FLOAT, opt))
              .addField(field("d", 5, Type.TYPE_DOUBLE, opt))
              .addField(field("flag", 6, Type.TYPE_BOOL, opt))
              .addField(field("tags", 7, Type.TYPE_STRING, rep))
              .addField(field("nums", 8, Type.TYPE_INT64, rep))
              .addField(field("sub", 9, Type.TYPE_MESSAGE, opt))
              .addField(field("subs", 10, Type.TYPE_MESSAGE, rep)))
          .build(), new Descriptors.FileDescriptor[0]).findMessageTypeByName("Item");
    } catch (Descriptors.DescriptorValidationException e) {
      // A descriptor that fails validation becomes an AssertionError, so the class fails to load
      // instead of the tests running with a null ITEM.
      throw new AssertionError(e);
    }
  }

  static DynamicMessage.Builder builder(String text) throws Exception {
    DynamicMessage.Builder b = DynamicMessage.newBuilder(ITEM);
    // merge adds to whatever the builder already holds, and for repeated fields that means
    // appending.
    TextFormat.merge(text, b);
    return b;
  }

  @Test
  public void parseFillsScalarsRepeatedAndNestedMessagesKeepingExistingValues() throws Exception {
    // org.json accepts the unquoted keys and single quotes. big is above the int range, so it
    // exercises the int64 path. 1.5 and 2.25 are exact in binary, so float and double compare
    // exactly. The "unknown" key has no field and does not appear in the expected message.
    JSONObject json = new JSONObject("{name:'x', n:5, big:8000000000, f:1.5, d:2.25, flag:true,"
        + " tags:['a','b'], nums:[1,2], sub:{s:'y'}, subs:[{s:'p'},{s:'q'}], unknown:1}");
    DynamicMessage.Builder b = builder("tags: 'z'");
    // parse must return the same builder it was given. The expected tags ['z','a','b'] show JSON
    // values appended after the 'z' already there.
    assertEquals(b, JsonProtoParser.parse(json, b));
    assertEquals(builder("name: 'x' n: 5 big: 8000000000 f: 1.5 d: 2.25 flag: true"
            + " tags: ['z', 'a', 'b'] nums: [1, 2] sub {s: 'y'} subs {s: 'p'} subs {s: 'q'}").build(),
        b.build());
  }

  @Test
  public void parseRejectsNonArrayForRepeatedAndWrongScalarType() {
    // The three cases are a string for a repeated field, a string for an int32, and a number where
    // a message object is expected inside an array.
    for (String bad : new String[] {"{tags:'a'}", "{n:'five'}", "{subs:[1]}"}) {
      assertThrows(bad, JsonProtoException.class,
          () -> JsonProtoParser.parse(new JSONObject(bad), DynamicMessage.newBuilder(ITEM)));
    }
  }

  @Test
  public void aScreenKeepsItsOwnUrlWhenAnotherIsParsed() {
    // The second screen must leave the first's values alone: id 42 and anchor answer-7, not 7 and
    // top.
    QbrickScreen first = new QbrickScreen("https://www.qbrick.example/posts/42#answer-7");
    new QbrickScreen("https://www.qbrick.example/posts/7#top");
    assertEquals(42, first.getBrickDetailId());
    assertEquals("answer-7", first.getAnchor());
  }

  @Test
  public void pollStoresLiteralNullAndMissingKeysAsNull() throws Exception {
    // The string 'null' for title reads back as null, and imageUrl, which is absent from the JSON,
    // is also null.
    Poll poll = new Poll(new JSONObject("{title:'null', content:'c'}"));
    assertNull(poll.getTitle());
    assertEquals("c", poll.getContent());
    assertNull(poll.getImageUrl());
  }

  @Test
  public void keyValuePairSplitsAtFirstDelimiter() {
    // With "a=b=c" only the first '=' splits, giving key "a" and value "b=c".
    KeyValuePair pair = KeyValuePair.parseKeyValuePair("a=b=c", '=');
    assertEquals("a", pair.getKey());
    assertEquals("b=c", pair.getValue());
  }

  @Test
  public void keyValuePairIsNullWithoutKeyValueOrDelimiter() {
    // An empty key, an empty value, no delimiter and a null input each give null.
    for (String bad : new String[] {"=x", "x=", "x", null}) {
      assertNull(bad, KeyValuePair.parseKeyValuePair(bad, '='));
    }
  }
}
