/*
 * Holds a trip's detailed data as a protobuf-micro message: one optional nested draw-info message
 * at field 1 and a repeated list of day-level detail messages at field 2. getSerializedSize and
 * writeTo visit both fields in the same order. mergeFrom parses each length-delimited entry into a
 * new nested object before storing it. The day list uses a shared immutable empty list until the
 * first add replaces it with an ArrayList.
 */
package com.baidu.entity.pb;

import com.google.protobuf.micro.CodedInputStreamMicro;
import com.google.protobuf.micro.CodedOutputStreamMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TripDetailedInfo extends MessageMicro {

  public static TripDetailedInfo parseFrom(CodedInputStreamMicro input) throws IOException {
    return new TripDetailedInfo().mergeFrom(input);
  }

  public static TripDetailedInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
    return (TripDetailedInfo) new TripDetailedInfo().mergeFrom(data);
  }

  public static final int DRAW_INFO_FIELD_NUMBER = 1;
  private boolean hasDrawInfo;
  /**
   * Null whenever hasDrawInfo is false; getDrawInfo returns null in that state, not a default
   * instance.
   */
  private DetailDrawInfo drawInfo_ = null;

  public boolean hasDrawInfo() {
    return this.hasDrawInfo;
  }

  public DetailDrawInfo getDrawInfo() {
    return this.drawInfo_;
  }

  /**
   * Passing null is the same as calling clearDrawInfo, which keeps the flag and the field
   * consistent.
   */
  public TripDetailedInfo setDrawInfo(DetailDrawInfo value) {
    if (value == null) {
      return clearDrawInfo();
    }
    this.hasDrawInfo = true;
    this.drawInfo_ = value;
    return this;
  }

  public TripDetailedInfo clearDrawInfo() {
    this.hasDrawInfo = false;
    this.drawInfo_ = null;
    return this;
  }

  public static final int DAY_DETAILED_INFO_FIELD_NUMBER = 2;
  private java.util.List<DayDetailedInfo> dayDetailedInfo_ = Collections.emptyList();

  public List<DayDetailedInfo> getDayDetailedInfoList() {
    return this.dayDetailedInfo_;
  }

  public int getDayDetailedInfoCount() {
    return this.dayDetailedInfo_.size();
  }

  public DayDetailedInfo getDayDetailedInfo(int index) {
    return this.dayDetailedInfo_.get(index);
  }

  /**
   * Null is ignored; the index must already exist, and on the initial empty placeholder any index
   * is out of range.
   */
  public TripDetailedInfo setDayDetailedInfo(int index, DayDetailedInfo value) {
    if (value == null) {
      return this;
    }
    this.dayDetailedInfo_.set(index, value);
    return this;
  }

  /**
   * Null is dropped silently; the first real add replaces the immutable placeholder with an
   * ArrayList.
   */
  public TripDetailedInfo addDayDetailedInfo(DayDetailedInfo value) {
    if (value == null) {
      return this;
    }
    if (this.dayDetailedInfo_.isEmpty()) {
      this.dayDetailedInfo_ = new ArrayList<DayDetailedInfo>();
    }
    this.dayDetailedInfo_.add(value);
    return this;
  }

  public TripDetailedInfo clearDayDetailedInfo() {
    this.dayDetailedInfo_ = Collections.emptyList();
    return this;
  }

  /**
   * Also resets cachedSize to -1, so the next getCachedSize recomputes from the cleared state.
   */
  public final TripDetailedInfo clear() {
    clearDrawInfo();
    clearDayDetailedInfo();
    this.cachedSize = -1;
    return this;
  }

  public final boolean isInitialized() {
    return true;
  }

  private int cachedSize = -1;

  @Override
  public int getCachedSize() {
    if (this.cachedSize < 0) {
      getSerializedSize();
    }
    return this.cachedSize;
  }

  @Override
  public int getSerializedSize() {
    int size = 0;
    // Each nested message costs its one-byte tag, a varint length and its own serialized size.
    if (hasDrawInfo()) {
      size += CodedOutputStreamMicro.computeMessageSize(1, getDrawInfo());
    }
    for (DayDetailedInfo element : getDayDetailedInfoList()) {
      size += CodedOutputStreamMicro.computeMessageSize(2, element);
    }
    cachedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStreamMicro output) throws IOException {
    if (hasDrawInfo()) {
      output.writeMessage(1, getDrawInfo());
    }
    for (DayDetailedInfo element : getDayDetailedInfoList()) {
      output.writeMessage(2, element);
    }
  }

  /**
   * If the input holds a second draw-info entry, it replaces the first, while every day entry is
   * appended to the list.
   */
  @Override
  public TripDetailedInfo mergeFrom(CodedInputStreamMicro input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          // Skips fields that this message does not define; a false result ends the parse early.
          if (parseUnknownField(input, tag)) {
            continue;
          }
          return this;
        }
        case 10: {
          DetailDrawInfo value = new DetailDrawInfo();
          input.readMessage(value);
          setDrawInfo(value);
          break;
        }
        case 18: {
          DayDetailedInfo value = new DayDetailedInfo();
          input.readMessage(value);
          addDayDetailedInfo(value);
          break;
        }
      }
    }
  }
}
