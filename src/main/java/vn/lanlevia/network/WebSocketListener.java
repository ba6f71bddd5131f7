package vn.lanlevia.network;

/**
 * Receives the events of the shared WebSocket connection.
 */
public interface WebSocketListener {
    void onWebSocketMessage(String msg);

    void onWebSocketLive();

    void onWebSocketError();

    void onWebSocketBroken();
}
