/*
 * Holds the summary of one trip as a protobuf-micro message and converts it to and from the
 * protobuf wire format. Each singular field pairs a value with a has-flag: setters raise the flag,
 * clear methods drop it, and only flagged fields are sized and written. The three repeated fields
 * start as a shared immutable empty list and switch to their own ArrayList on the first add.
 * getSerializedSize and writeTo walk the fields in the same field-number order, and their byte
 * counts must match for the encoded length to be right. mergeFrom reads tags back and sends each
 * one to a setter or an adder.
 */
package com.baidu.entity.pb;

import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.CodedInputStreamMicro;
import com.google.protobuf.micro.CodedOutputStreamMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TripBasicInfo extends MessageMicro {

  /**
   * Reads fields until the stream returns tag 0 at end of input or an unknown tag stops the parse;
   * see mergeFrom.
   */
  public static TripBasicInfo parseFrom(CodedInputStreamMicro input) throws IOException {
    return new TripBasicInfo().mergeFrom(input);
  }

  /**
   * The cast narrows the result of the inherited byte-array mergeFrom to this type.
   */
  public static TripBasicInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
    return (TripBasicInfo) new TripBasicInfo().mergeFrom(data);
  }

  public static final int TITLE_FIELD_NUMBER = 1;
  /**
   * Tracks presence apart from the value, so a title explicitly set to the default value is still
   * written.
   */
  private boolean hasTitle;
  private ByteStringMicro title_ = ByteStringMicro.EMPTY;

  public boolean hasTitle() {
    return this.hasTitle;
  }

  public ByteStringMicro getTitle() {
    return this.title_;
  }

  public TripBasicInfo setTitle(ByteStringMicro value) {
    this.hasTitle = true;
    this.title_ = value;
    return this;
  }

  /**
   * Restores the default value, so getTitle never returns a leftover value after clearing.
   */
  public TripBasicInfo clearTitle() {
    this.hasTitle = false;
    this.title_ = ByteStringMicro.EMPTY;
    return this;
  }

  public static final int TRIP_ID_FIELD_NUMBER = 2;
  private boolean hasTripId;
  private ByteStringMicro tripId_ = ByteStringMicro.EMPTY;

  public boolean hasTripId() {
    return this.hasTripId;
  }

  public ByteStringMicro getTripId() {
    return this.tripId_;
  }

  public TripBasicInfo setTripId(ByteStringMicro value) {
    this.hasTripId = true;
    this.tripId_ = value;
    return this;
  }

  public TripBasicInfo clearTripId() {
    this.hasTripId = false;
    this.tripId_ = ByteStringMicro.EMPTY;
    return this;
  }

  public static final int IS_COLLECT_FIELD_NUMBER = 3;
  private boolean hasIsCollect;
  private boolean isCollect_ = false;

  public boolean hasIsCollect() {
    return this.hasIsCollect;
  }

  public boolean getIsCollect() {
    return this.isCollect_;
  }

  public TripBasicInfo setIsCollect(boolean value) {
    this.hasIsCollect = true;
    this.isCollect_ = value;
    return this;
  }

  public TripBasicInfo clearIsCollect() {
    this.hasIsCollect = false;
    this.isCollect_ = false;
    return this;
  }

  public static final int DAY_BASIC_INFO_FIELD_NUMBER = 4;
  /**
   * Starts as the shared immutable empty list; addDayBasicInfo swaps in an ArrayList before the
   * first insert, so the shared instance is never modified.
   */
  private java.util.List<com.baidu.entity.pb.DayBasicInfo> dayBasicInfo_ = Collections.emptyList();

  /**
   * Returns the backing list itself, so callers see later adds.
   */
  public List<com.baidu.entity.pb.DayBasicInfo> getDayBasicInfoList() {
    return this.dayBasicInfo_;
  }

  public int getDayBasicInfoCount() {
    return this.dayBasicInfo_.size();
  }

  public com.baidu.entity.pb.DayBasicInfo getDayBasicInfo(int index) {
    return this.dayBasicInfo_.get(index);
  }

  /**
   * A null value is ignored and the call still returns this; the index must already exist, and on
   * the initial empty placeholder any index is out of range.
   */
  public TripBasicInfo setDayBasicInfo(int index, com.baidu.entity.pb.DayBasicInfo value) {
    if (value == null) {
      return this;
    }
    this.dayBasicInfo_.set(index, value);
    return this;
  }

  /**
   * Null values are dropped without error, unlike addTotalInfo, which throws.
   */
  public TripBasicInfo addDayBasicInfo(com.baidu.entity.pb.DayBasicInfo value) {
    if (value == null) {
      return this;
    }
    // Replaces the list when it is empty, so nothing is ever added to the immutable placeholder
    // from construction or from clearDayBasicInfo.
    if (this.dayBasicInfo_.isEmpty()) {
      this.dayBasicInfo_ = new ArrayList<com.baidu.entity.pb.DayBasicInfo>();
    }
    this.dayBasicInfo_.add(value);
    return this;
  }

  /**
   * Discards the ArrayList and goes back to the shared placeholder; the next add allocates a fresh
   * list.
   */
  public TripBasicInfo clearDayBasicInfo() {
    this.dayBasicInfo_ = Collections.emptyList();
    return this;
  }

  public static final int ROUTE_STATE_FIELD_NUMBER = 5;
  private boolean hasRouteState;
  private int routeState_ = 0;

  public boolean hasRouteState() {
    return this.hasRouteState;
  }

  public int getRouteState() {
    return this.routeState_;
  }

  public TripBasicInfo setRouteState(int value) {
    this.hasRouteState = true;
    this.routeState_ = value;
    return this;
  }

  public TripBasicInfo clearRouteState() {
    this.hasRouteState = false;
    this.routeState_ = 0;
    return this;
  }

  public static final int TOTAL_INFO_FIELD_NUMBER = 6;
  /**
   * Repeated bytes field; writeTo emits each element as its own tag 50 entry rather than packing
   * them.
   */
  private java.util.List<ByteStringMicro> totalInfo_ = Collections.emptyList();

  public List<ByteStringMicro> getTotalInfoList() {
    return this.totalInfo_;
  }

  public int getTotalInfoCount() {
    return this.totalInfo_.size();
  }

  public ByteStringMicro getTotalInfo(int index) {
    return this.totalInfo_.get(index);
  }

  /**
   * Unlike the message lists, this list rejects null with NullPointerException, both here and in
   * addTotalInfo.
   */
  public TripBasicInfo setTotalInfo(int index, ByteStringMicro value) {
    if (value == null) {
      throw new NullPointerException();
    }

    this.totalInfo_.set(index, value);
    return this;
  }

  public TripBasicInfo addTotalInfo(ByteStringMicro value) {
    if (value == null) {
      throw new NullPointerException();
    }

    if (this.totalInfo_.isEmpty()) {
      this.totalInfo_ = new ArrayList<ByteStringMicro>();
    }

    this.totalInfo_.add(value);
    return this;
  }

  public TripBasicInfo clearTotalInfo() {
    this.totalInfo_ = Collections.emptyList();
    return this;
  }

  public static final int FLAG_INFO_FIELD_NUMBER = 7;
  private java.util.List<com.baidu.entity.pb.FlagInfo> flagInfo_ = Collections.emptyList();

  public List<com.baidu.entity.pb.FlagInfo> getFlagInfoList() {
    return this.flagInfo_;
  }

  public int getFlagInfoCount() {
    return this.flagInfo_.size();
  }

  public com.baidu.entity.pb.FlagInfo getFlagInfo(int index) {
    return this.flagInfo_.get(index);
  }

  public TripBasicInfo setFlagInfo(int index, com.baidu.entity.pb.FlagInfo value) {
    if (value == null) {
      return this;
    }
    this.flagInfo_.set(index, value);
    return this;
  }

  public TripBasicInfo addFlagInfo(com.baidu.entity.pb.FlagInfo value) {
    if (value == null) {
      return this;
    }
    if (this.flagInfo_.isEmpty()) {
      this.flagInfo_ = new ArrayList<com.baidu.entity.pb.FlagInfo>();
    }
    this.flagInfo_.add(value);
    return this;
  }

  public TripBasicInfo clearFlagInfo() {
    this.flagInfo_ = Collections.emptyList();
    return this;
  }

  public static final int HEADER_IMAGE_URL_FIELD_NUMBER = 8;
  private boolean hasHeaderImageUrl;
  private ByteStringMicro headerImageUrl_ = ByteStringMicro.EMPTY;

  public boolean hasHeaderImageUrl() {
    return this.hasHeaderImageUrl;
  }

  public ByteStringMicro getHeaderImageUrl() {
    return this.headerImageUrl_;
  }

  public TripBasicInfo setHeaderImageUrl(ByteStringMicro value) {
    this.hasHeaderImageUrl = true;
    this.headerImageUrl_ = value;
    return this;
  }

  public TripBasicInfo clearHeaderImageUrl() {
    this.hasHeaderImageUrl = false;
    this.headerImageUrl_ = ByteStringMicro.EMPTY;
    return this;
  }

  public static final int COLLECT_TIME_FIELD_NUMBER = 9;
  private boolean hasCollectTime;
  private long collectTime_ = 0L;

  public boolean hasCollectTime() {
    return this.hasCollectTime;
  }

  public long getCollectTime() {
    return this.collectTime_;
  }

  public TripBasicInfo setCollectTime(long value) {
    this.hasCollectTime = true;
    this.collectTime_ = value;
    return this;
  }

  public TripBasicInfo clearCollectTime() {
    this.hasCollectTime = false;
    this.collectTime_ = 0L;
    return this;
  }

  /**
   * Resets every field and marks the cached size as unknown, so the next getCachedSize recomputes
   * it.
   */
  public final TripBasicInfo clear() {
    clearTitle();
    clearTripId();
    clearIsCollect();
    clearDayBasicInfo();
    clearRouteState();
    clearTotalInfo();
    clearFlagInfo();
    clearHeaderImageUrl();
    clearCollectTime();
    this.cachedSize = -1;
    return this;
  }

  /**
   * No field is required, so any state counts as initialized.
   */
  public final boolean isInitialized() {
    return true;
  }

  /**
   * -1 means not computed. getSerializedSize stores each result here and clear resets it, while
   * the setters leave it as it was.
   */
  private int cachedSize = -1;

  @Override
  public int getCachedSize() {
    // Computes the size on demand; after that, the stored value is returned until
    // getSerializedSize runs again.
    if (this.cachedSize < 0) {
      getSerializedSize();
    }
    return this.cachedSize;
  }

  @Override
  public int getSerializedSize() {
    // Each present field adds its tag, any length prefix and its payload, in the same order that
    // writeTo emits them.
    int size = 0;
    if (hasTitle()) {
      // Field 1 with wire type 2 has tag (1<<3)|2 = 10, which takes one byte, followed by a varint
      // length and the bytes.
      size += CodedOutputStreamMicro.computeBytesSize(1, getTitle());
    }
    if (hasTripId()) {
      size += CodedOutputStreamMicro.computeBytesSize(2, getTripId());
    }
    if (hasIsCollect()) {
      size += CodedOutputStreamMicro.computeBoolSize(3, getIsCollect());
    }
    // Repeated messages have no has-flag; every element adds a tag, a length and its nested size.
    for (com.baidu.entity.pb.DayBasicInfo element : getDayBasicInfoList()) {
      size += CodedOutputStreamMicro.computeMessageSize(4, element);
    }
    if (hasRouteState()) {
      size += CodedOutputStreamMicro.computeInt32Size(5, getRouteState());
    }
    {
      // The element payloads are summed first, then one tag byte per element is added, since tag
      // 50 for field 6 fits in a single varint byte. Two 3-byte elements give (1+3)+(1+3) = 8 data
      // bytes plus 2 tag bytes = 10.
      int dataSize = 0;
      for (ByteStringMicro element : getTotalInfoList()) {
        dataSize += CodedOutputStreamMicro.computeBytesSizeNoTag(element);
      }
      size += dataSize + (1 * getTotalInfoList().size());
    }
    for (com.baidu.entity.pb.FlagInfo element : getFlagInfoList()) {
      size += CodedOutputStreamMicro.computeMessageSize(7, element);
    }
    if (hasHeaderImageUrl()) {
      size += CodedOutputStreamMicro.computeBytesSize(8, getHeaderImageUrl());
    }
    if (hasCollectTime()) {
      size += CodedOutputStreamMicro.computeInt64Size(9, getCollectTime());
    }
    cachedSize = size;
    return size;
  }

  /**
   * Writes the present fields in field-number order, matching getSerializedSize byte for byte; a
   * repeated list writes one entry per element and nothing when it is empty.
   */
  @Override
  public void writeTo(CodedOutputStreamMicro output) throws IOException {
    if (hasTitle()) {
      output.writeBytes(1, getTitle());
    }
    if (hasTripId()) {
      output.writeBytes(2, getTripId());
    }
    if (hasIsCollect()) {
      output.writeBool(3, getIsCollect());
    }
    for (com.baidu.entity.pb.DayBasicInfo element : getDayBasicInfoList()) {
      output.writeMessage(4, element);
    }
    if (hasRouteState()) {
      output.writeInt32(5, getRouteState());
    }
    // Each element becomes a separate field 6 entry, matching the one tag byte per element counted
    // in getSerializedSize.
    for (ByteStringMicro element : getTotalInfoList()) {
      output.writeBytes(6, element);
    }
    for (com.baidu.entity.pb.FlagInfo element : getFlagInfoList()) {
      output.writeMessage(7, element);
    }
    if (hasHeaderImageUrl()) {
      output.writeBytes(8, getHeaderImageUrl());
    }
    if (hasCollectTime()) {
      output.writeInt64(9, getCollectTime());
    }
  }

  /**
   * Repeated fields append to whatever the message already holds, while singular fields overwrite.
   * Merging into a message that has not been cleared therefore combines both contents.
   */
  @Override
  public TripBasicInfo mergeFrom(CodedInputStreamMicro input) throws IOException {
    while (true) {
      // A tag is (field number << 3) | wire type, so 10 is field 1 length-delimited and 24 is
      // field 3 varint.
      int tag = input.readTag();
      switch (tag) {
        // Tag 0 is returned at end of input.
        case 0:
          return this;
        // parseUnknownField skips unknown tags; when it returns false, as for an end-group tag,
        // parsing stops and the message read so far is returned.
        default: {
          if (parseUnknownField(input, tag)) {
            continue;
          }
          return this;
        }
        // Case order in the switch does not matter; default is taken only when no case label
        // matches.
        case 10: {
          setTitle(input.readBytes());
          break;
        }
        case 18: {
          setTripId(input.readBytes());
          break;
        }
        case 24: {
          setIsCollect(input.readBool());
          break;
        }
        case 34: {
          // Each nested message is parsed into a fresh instance; readMessage reads the length
          // prefix and limits parsing to that many bytes.
          com.baidu.entity.pb.DayBasicInfo value = new com.baidu.entity.pb.DayBasicInfo();
          input.readMessage(value);
          addDayBasicInfo(value);
          break;
        }
        case 40: {
          setRouteState(input.readInt32());
          break;
        }
        case 50: {
          addTotalInfo(input.readBytes());
          break;
        }
        case 58: {
          com.baidu.entity.pb.FlagInfo value = new com.baidu.entity.pb.FlagInfo();
          input.readMessage(value);
          addFlagInfo(value);
          break;
        }
        case 66: {
          setHeaderImageUrl(input.readBytes());
          break;
        }
        // Tag 72 is field 9 varint, read as a 64-bit value.
        case 72: {
          setCollectTime(input.readInt64());
          break;
        }
      }
    }
  }
}
