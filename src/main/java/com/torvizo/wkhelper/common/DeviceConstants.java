/*
 * Holds a device's name, model, product and host in DeviceInfo, and converts them to and from a
 * length-prefixed big-endian byte layout. Each string is written as a 4-byte UTF-8 byte count
 * followed by its bytes, in the order name, model, product, host, with no other fields. fromBytes
 * reads in the same order and tolerates bad input by returning whatever it parsed. The setters
 * turn null into "", so toBytes never meets a null string.
 */
package com.torvizo.wkhelper.common;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class DeviceConstants {

    public static final int DEVICE_INFO_HEADER_SIZE = 38;
    /**
     * Exclusive bound checked by DeviceInfo.fromBytes for each field length.
     */
    public static final int MAX_FIELD_LENGTH = 255;

    public static class DeviceInfo {

        /**
         * These lengths are rewritten by every toBytes and fromBytes call and are not exposed.
         */
        private int nameLength;
        private int modelLength;
        private int productLength;
        private int hostLength;

        public String deviceName = "";
        public String model = "";
        public String product = "";
        public String host = "";

        public DeviceInfo() {}

        public void setDeviceName(String deviceName) {
            if (deviceName == null) {
                this.deviceName = "";
            } else {
                this.deviceName = deviceName;
            }
        }

        public void setModel(String model) {
            if (model == null) {
                this.model = "";
            } else {
                this.model = model;
            }
        }

        public void setProduct(String product) {
            if (product == null) {
                this.product = "";
            } else {
                this.product = product;
            }
        }

        public void setHost(String host) {
            if (host == null) {
                this.host = "";
            } else {
                this.host = host;
            }
        }

        public byte[] toBytes() {
            byte[] name = deviceName.getBytes(Charset.forName("UTF-8"));
            nameLength = name.length;
            byte[] model = this.model.getBytes(Charset.forName("UTF-8"));
            modelLength = model.length;
            byte[] product = this.product.getBytes(Charset.forName("UTF-8"));
            productLength = product.length;
            byte[] host = this.host.getBytes(Charset.forName("UTF-8"));
            hostLength = host.length;
            ByteBuffer buffer = ByteBuffer.allocate(nameLength + hostLength + productLength + modelLength + 4 * 4);
            buffer.putInt(nameLength);
            buffer.put(name);
            buffer.putInt(modelLength);
            buffer.put(model);
            buffer.putInt(productLength);
            buffer.put(product);
            buffer.putInt(hostLength);
            buffer.put(host);
            return buffer.array();
        }

        /**
         * Never returns null. Any exception is swallowed, the fields parsed so far are kept and
         * the rest stay "". Lengths from 1 to 254 bytes are decoded, and other lengths leave the
         * field empty; a longer field's bytes are skipped.
         */
        public static DeviceInfo fromBytes(byte[] data) {
            DeviceInfo info = new DeviceInfo();
            // The try covers the whole parse. If a read runs short, a skip moves past the end, or
            // data is null (wrap throws NullPointerException), parsing stops at that field, and
            // the fields already parsed are kept.
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                info.nameLength = buffer.getInt();
                // A zero or negative length consumes no bytes, so the next prefix is read straight
                // after this one.
                if (info.nameLength < MAX_FIELD_LENGTH && info.nameLength > 0) {
                    byte[] name = new byte[info.nameLength];
                    buffer.get(name);
                    info.deviceName = new String(name, Charset.forName("UTF-8"));
                } else if (info.nameLength >= MAX_FIELD_LENGTH) {
                    // Moving the position past the end throws IllegalArgumentException, which ends
                    // the parse here.
                    buffer.position(buffer.position() + info.nameLength);
                }
                info.modelLength = buffer.getInt();
                if (info.modelLength < MAX_FIELD_LENGTH && info.modelLength > 0) {
                    byte[] model = new byte[info.modelLength];
                    buffer.get(model);
                    info.model = new String(model, Charset.forName("UTF-8"));
                } else if (info.modelLength >= MAX_FIELD_LENGTH) {
                    buffer.position(buffer.position() + info.modelLength);
                }
                info.productLength = buffer.getInt();
                if (info.productLength < MAX_FIELD_LENGTH && info.productLength > 0) {
                    byte[] product = new byte[info.productLength];
                    buffer.get(product);
                    info.product = new String(product, Charset.forName("UTF-8"));
                } else if (info.productLength >= MAX_FIELD_LENGTH) {
                    buffer.position(buffer.position() + info.productLength);
                }
                // Host is the last field; any bytes after it are ignored.
                info.hostLength = buffer.getInt();
                if (info.hostLength < MAX_FIELD_LENGTH && info.hostLength > 0) {
                    byte[] host = new byte[info.hostLength];
                    buffer.get(host);
                    info.host = new String(host, Charset.forName("UTF-8"));
                } else if (info.hostLength >= MAX_FIELD_LENGTH) {
                    buffer.position(buffer.position() + info.hostLength);
                }
            } catch (Exception e) {
            }
            return info;
        }

        /**
         * Multi-line text meant for logging; the private length fields are not included.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("device info : ").append("\n");
            sb.append("deviceName: ").append(deviceName).append("\n");
            sb.append("Model: ").append(model).append("\n");
            sb.append("Product: ").append(product).append("\n");
            sb.append("Host: ").append(host).append("\n");
            return sb.toString();
        }
    }

}
