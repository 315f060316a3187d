// Stand-in for the phone's SMS sending (JSR-120 "sms://" connections), which MicroEmulator does not
// have: MicroEmulator's Connector opens it for "sms://" addresses. This phone has no SMS service, so
// every message is refused and no purchase is paid; only a test may switch the service on.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    // set by a test to let messages go out
    public static boolean serviceAvailable = false;
    private String number;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("//") + 2);
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            // no network here: the text goes nowhere
            public void setPayloadText(String value) {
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
