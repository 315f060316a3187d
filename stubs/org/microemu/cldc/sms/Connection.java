// Stand-in for the phone's SMS sending (JSR-120 "sms://" connections), which MicroEmulator does not
// have: MicroEmulator's Connector opens it for "sms://" addresses. This phone has no SMS service, so
// every message is refused and no purchase is paid; only a test may switch the service on.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Connection implements ConnectionBaseInterface, MessageConnection {
    // set by a test to let messages go out
    public static boolean serviceAvailable = false;
    private String number;

    public javax.microedition.io.Connection openPrim(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("//") + 2);
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String value) {
                text = value;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!serviceAvailable) {
            throw new IOException("no SMS service to " + number);
        }
    }

    public void close() {
    }
}
