/*
 * Carries a request as two optional raw byte fields in protobuf-micro wire format: request at
 * field 1 and common at field 2. The has-flags decide which fields are sized and written.
 * mergeFrom sets the fields again from tags 10 and 18. The byte contents are stored as given and
 * are not interpreted here.
 */
package com.baidu.entity.pb;

import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.CodedInputStreamMicro;
import com.google.protobuf.micro.CodedOutputStreamMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;

import java.io.IOException;

public final class UniRequest extends MessageMicro {

  public static UniRequest parseFrom(CodedInputStreamMicro input) throws IOException {
    return new UniRequest().mergeFrom(input);
  }

  public static UniRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
    return (UniRequest) new UniRequest().mergeFrom(data);
  }

  public static final int REQUEST_FIELD_NUMBER = 1;
  private boolean hasRequest;
  /**
   * Defaults to an empty byte string, so getRequest returns a value even when hasRequest is false.
   */
  private ByteStringMicro request_ = ByteStringMicro.EMPTY;

  public boolean hasRequest() {
    return this.hasRequest;
  }

  public ByteStringMicro getRequest() {
    return this.request_;
  }

  public UniRequest setRequest(ByteStringMicro value) {
    this.hasRequest = true;
    this.request_ = value;
    return this;
  }

  /**
   * Clearing drops the flag, so the field is left out of both the size and the output.
   */
  public UniRequest clearRequest() {
    this.hasRequest = false;
    this.request_ = ByteStringMicro.EMPTY;
    return this;
  }

  public static final int COMMON_FIELD_NUMBER = 2;
  private boolean hasCommon;
  private ByteStringMicro common_ = ByteStringMicro.EMPTY;

  public boolean hasCommon() {
    return this.hasCommon;
  }

  public ByteStringMicro getCommon() {
    return this.common_;
  }

  public UniRequest setCommon(ByteStringMicro value) {
    this.hasCommon = true;
    this.common_ = value;
    return this;
  }

  public UniRequest clearCommon() {
    this.hasCommon = false;
    this.common_ = ByteStringMicro.EMPTY;
    return this;
  }

  /**
   * Resets both fields and the cached size.
   */
  public final UniRequest clear() {
    clearRequest();
    clearCommon();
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
    // Tag 10 is (1<<3)|2, a length-delimited field, so it costs one tag byte plus a varint length
    // plus the payload.
    if (hasRequest()) {
      size += CodedOutputStreamMicro.computeBytesSize(1, getRequest());
    }
    if (hasCommon()) {
      size += CodedOutputStreamMicro.computeBytesSize(2, getCommon());
    }
    cachedSize = size;
    return size;
  }

  @Override
  public void writeTo(CodedOutputStreamMicro output) throws IOException {
    if (hasRequest()) {
      output.writeBytes(1, getRequest());
    }
    if (hasCommon()) {
      output.writeBytes(2, getCommon());
    }
  }

  /**
   * When a tag repeats in the input, the later value overwrites the earlier one; unknown tags are
   * skipped until parseUnknownField returns false or the input ends.
   */
  @Override
  public UniRequest mergeFrom(CodedInputStreamMicro input) throws IOException {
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
        case 10: {
          setRequest(input.readBytes());
          break;
        }
        case 18: {
          setCommon(input.readBytes());
          break;
        }
      }
    }
  }
}
