/*
 * Pairs a command string with an arbitrary payload, so one message type can carry different
 * commands; the receiver must cast obj according to command.
 */
package kr.cylevia.bizcardrecognition.helpers;

public class DocumentMessage {
    public Object obj;
    public String command;

    public DocumentMessage(String command, Object obj){
        this.setObj(obj);
        this.setCommand(command);
    }

    public String getCommand() {
        return command;
    }

    public Object getObj() {
        return obj;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
