/*
 * Holds one process-wide WebSocket client shared by many listeners, each told when the socket
 * opens, delivers a message, breaks or errors. setWebSocketServerUrl sets or switches the server
 * and connects; addWebSocketListener connects when a URL is already known but no client exists.
 * Listener changes and callback fan-out synchronize on the instance. When the socket closes while
 * listeners remain, a thread reconnects after 10 seconds; when the last listener leaves, another
 * thread closes the client after 60 seconds unless someone has rejoined.
 */
package vn.lanlevia.network;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import vn.lanlevia.utils.Logger;

public class WebSocket {
	private static final String TAG 						= WebSocket.class.getSimpleName();
	private static WebSocket sInstance = null;
	private WebSocketClient mWebSocketClient = null;
	private String mUrl = null;
	private ArrayList<WebSocketListener> mWebSocketListener = new ArrayList<WebSocketListener>();
	
	public static WebSocket getInstance(){
		if(sInstance == null){
			sInstance = new WebSocket();
		}
		
		return sInstance;
	}
	
	private WebSocket(){
		
	}
	
	public void addWebSocketListener(WebSocketListener listener, String currentUser){
		synchronized (this) {
			// A blank user or "0" leaves any earlier stored user id in place; other values are
			// stored trimmed.
			if(currentUser != null && currentUser.trim().length() > 0){
				currentUser = currentUser.trim();
				
				if (!currentUser.equals("0")) {
					mCurrentUserId = currentUser;
				}
			}
			
			mWebSocketListener.add(listener);
			
			// A listener joining an already open socket missed onOpen, so it is told at once;
			// while a connection is still being made it will hear onOpen later.
			if(mWebSocketClient == null && mUrl != null){
				Logger.e(TAG, "addWebSocketListener -> initWSConn with url " + mUrl);
				initWebSocketConnection();
			} else if(mWebSocketClient != null && mWebSocketClient.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN){
				listener.onWebSocketLive();
			}
		}
	}
	
	public void removeWebSocketListener(WebSocketListener listener){
		synchronized (this) {
			mWebSocketListener.remove(listener);
			
			// Closing is deferred to checkClose so a listener that leaves and rejoins shortly does
			// not drop the connection.
			if(mWebSocketListener.isEmpty() && mWebSocketClient != null){
				new Thread(new checkClose()).start();
			}
		}
	}
	
	private class checkClose implements Runnable{

		@Override
		public void run() {
			// The state is checked again under the lock after the wait, so a listener added within
			// the 60 seconds keeps the client open.
			try{Thread.sleep(60000);}catch(Throwable e){}
			
			synchronized (WebSocket.this) {
				if(mWebSocketListener.isEmpty() && mWebSocketClient != null){
					try{mWebSocketClient.close();}catch(Throwable e){}
					mWebSocketClient = null;
				}
			}
		}
		
	}
	
	private class tryOpen implements Runnable{

		@Override
		public void run() {
			// Reconnects only if nothing else created a client during the 10-second wait and a URL
			// is still set.
			try{Thread.sleep(10000);}catch(Throwable e){}
			
			synchronized (WebSocket.this) {
				if(mWebSocketClient == null && mUrl != null){
					initWebSocketConnection();
				}
			}
		}
		
	}
	
	public void setWebSocketServerUrl(WebSocketListener listener, String url){
		// A blank URL is ignored and the listener hears nothing.
		if(url == null || url.trim().length() == 0){
			return;
		}
		
		synchronized (this) {
			// Passing the same URL again never reconnects; passing a new one closes and clears the
			// old client before connecting to the new server.
			if(mUrl != null && mUrl.equals(url)){
				if(mWebSocketClient != null && mWebSocketClient.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN){
					listener.onWebSocketLive();
				}
			} else {
				mUrl = url;
				
				if(mWebSocketClient != null){
					try{mWebSocketClient.close();mWebSocketClient = null;}catch(Throwable e){}
				}
				
				Logger.e(TAG, "setWebSocketServerUrl -> initWSConn with url " + mUrl);
				initWebSocketConnection();
			}
		}
	}
	
	private String mCurrentUserId = null;
	/**
	 * Messages are dropped when the socket is not open; nothing is queued for later.
	 */
	public void sendMessage(String message){
		if(mWebSocketClient != null && mWebSocketClient.isOpen()){
			try{mWebSocketClient.send(message);}catch(Throwable e){}
		}
	}
	
	private void initWebSocketConnection(){
		URI uri;
		try {
			// An invalid URL creates no client, and nothing here schedules a retry.
			uri = new URI(mUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		
		// The library calls these callbacks on its own threads, so each one locks the outer
		// instance before touching the listener list.
		mWebSocketClient = new WebSocketClient(uri) {
	        @Override
	        public void onOpen(ServerHandshake serverHandshake) {
	            Logger.e(TAG, "Opened");
	            
	            try {
	            	synchronized (WebSocket.this) {
						for (Iterator<WebSocketListener> iterator = mWebSocketListener
								.iterator(); iterator.hasNext();) {
							WebSocketListener next = iterator.next();
							next.onWebSocketLive();
						}
	            	}
				} catch (Exception e) {
				}
	        }

	        @Override
	        public void onMessage(String message) {
	            // Blank messages are dropped, and the rest are trimmed before delivery.
	            if(message != null && message.trim().length() > 0){
	            	message = message.trim();
	            	
	            	try {
	            		synchronized (WebSocket.this) {
	            			for (Iterator<WebSocketListener> iterator = mWebSocketListener
									.iterator(); iterator.hasNext();) {
	            				WebSocketListener next = iterator.next();
	            				next.onWebSocketMessage(message);
	            			}
	            		}
					} catch (Exception e) {
					}
	            }
	        }

	        @Override
	        public void onClose(int code, String reason, boolean remote) {
	            Logger.e(TAG, "Closed " + reason);
	            
	            try {
	            	synchronized (WebSocket.this) {
	            		// A client already replaced (new URL, delayed close) tells no one.
	            		if (mWebSocketClient != this) return;
						for (Iterator<WebSocketListener> iterator = mWebSocketListener
								.iterator(); iterator.hasNext();) {
							WebSocketListener next = iterator.next();
							next.onWebSocketBroken();
						}
	            	}
				} catch (Exception e) {
				}
	            
	            synchronized (WebSocket.this) {
	            	// Cleared so the reconnect check and later listener adds see no client; a newer
	            	// client is left alone.
	            	if (mWebSocketClient == this) mWebSocketClient = null;
	            	
	            	// A reconnect is scheduled only while someone is still listening.
	            	if(!mWebSocketListener.isEmpty()){
	            		new Thread(new tryOpen()).start();
	            	}
	            }
	        }

	        @Override
	        public void onError(Exception e) {
	            // Errors only notify the listeners; clearing the client and reconnecting are left
	            // to onClose.
	            Logger.e(TAG, "Error " + e.getMessage());
	            
	            try {
	            	synchronized (WebSocket.this) {
						for (Iterator<WebSocketListener> iterator = mWebSocketListener
								.iterator(); iterator.hasNext();) {
							WebSocketListener next = iterator.next();
							next.onWebSocketError();
						}
	            	}
				} catch (Exception e1) {
				}
	        }
	    };
	    
	    // connect starts the handshake on the library's own thread and returns immediately; onOpen
	    // reports success later.
	    mWebSocketClient.connect();
	}
}
