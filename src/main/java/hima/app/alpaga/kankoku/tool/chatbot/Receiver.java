package hima.app.alpaga.kankoku.tool.chatbot;

/**
 * init gets the socket once it is connected, or null when it can't connect. Lines starting with
 * "R:" go to receiveMessage, and all other lines go to receiveData.
 */
public interface Receiver {

    public void init(TaiwaSocket sendable);

    public void receiveMessage(String message);

    public void receiveData(String message);

}
