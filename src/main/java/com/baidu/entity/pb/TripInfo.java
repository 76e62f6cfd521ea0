/*
 * Wraps a trip's basic and detailed parts as two optional nested protobuf-micro messages, at
 * fields 1 and 2. Each setter treats null as a clear, so a has-flag is true exactly when its field
 * holds an object. Sizing and writing visit the two fields in field order. mergeFrom parses each
 * length-delimited entry into a fresh nested object.
 */
package com.baidu.entity.pb;

import com.google.protobuf.micro.CodedInputStreamMicro;
import com.google.protobuf.micro.CodedOutputStreamMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;

import java.io.IOException;

public final class TripInfo extends MessageMicro {

  public static TripInfo parseFrom(CodedInputStreamMicro input) throws IOException {
    return new TripInfo().mergeFrom(input);
  }

  public static TripInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
    return (TripInfo) new TripInfo().mergeFrom(data);
  }

  public static final int TRIP_BASIC_INFO_FIELD_NUMBER = 1;
  private boolean hasTripBasicInfo;
  /**
   * Null until set; getTripBasicInfo does not supply a default instance.
   */
  private TripBasicInfo tripBasicInfo_ = null;

  public boolean hasTripBasicInfo() {
    return this.hasTripBasicInfo;
  }

  public TripBasicInfo getTripBasicInfo() {
    return this.tripBasicInfo_;
  }

  /**
   * A null value is routed to clearTripBasicInfo rather than stored.
   */
  public TripInfo setTripBasicInfo(TripBasicInfo value) {
    if (value == null) {
      return clearTripBasicInfo();
    }
    this.hasTripBasicInfo = true;
    this.tripBasicInfo_ = value;
    return this;
  }

  public TripInfo clearTripBasicInfo() {
    this.hasTripBasicInfo = false;
    this.tripBasicInfo_ = null;
    return this;
  }

  public static final int TRIP_DETAILED_INFO_FIELD_NUMBER = 2;
  private boolean hasTripDetailedInfo;
  private TripDetailedInfo tripDetailedInfo_ = null;

  public boolean hasTripDetailedInfo() {
    return this.hasTripDetailedInfo;
  }

  public TripDetailedInfo getTripDetailedInfo() {
    return this.tripDetailedInfo_;
  }

  /**
   * A null value is routed to clearTripDetailedInfo, which keeps the flag false and the field
   * null.
   */
  public TripInfo setTripDetailedInfo(TripDetailedInfo value) {
    if (value == null) {
      return clearTripDetailedInfo();
    }
    this.hasTripDetailedInfo = true;
    this.tripDetailedInfo_ = value;
    return this;
  }

  public TripInfo clearTripDetailedInfo() {
    this.hasTripDetailedInfo = false;
    this.tripDetailedInfo_ = null;
    return this;
  }

  public final TripInfo clear() {
    clearTripBasicInfo();
    clearTripDetailedInfo();
    this.cachedSize = -1;
    return this;
  }

  public final boolean isInitialized() {
    return true;
  }

  /**
   * -1 means not computed; clear resets it and getSerializedSize fills it in.
   */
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
    // An absent nested message adds nothing; a present one adds a one-byte tag (10 or 18), a
    // varint length and its own size.
    if (hasTripBasicInfo()) {
      size += CodedOutputStreamMicro.computeMessageSize(1, getTripBasicInfo());
    }
    if (hasTripDetailedInfo()) {
      size += CodedOutputStreamMicro.computeMessageSize(2, getTripDetailedInfo());
    }
    cachedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStreamMicro output) throws IOException {
    if (hasTripBasicInfo()) {
      output.writeMessage(1, getTripBasicInfo());
    }
    if (hasTripDetailedInfo()) {
      output.writeMessage(2, getTripDetailedInfo());
    }
  }

  @Override
  public TripInfo mergeFrom(CodedInputStreamMicro input) throws IOException {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          if (parseUnknownField(input, tag)) {
            continue;
          }
          return this;
        }
        // If tag 10 appears twice, the second parsed object replaces the first rather than being
        // merged into it.
        case 10: {
          TripBasicInfo value = new TripBasicInfo();
          input.readMessage(value);
          setTripBasicInfo(value);
          break;
        }
        case 18: {
          TripDetailedInfo value = new TripDetailedInfo();
          input.readMessage(value);
          setTripDetailedInfo(value);
          break;
        }
      }
    }
  }
}
