/*
 * Stand-in for the chat server's /ws endpoint (the real server is not part of this project),
 * on MockWebServer. Usage: java -cp <class path> stubs/ChatServer.java PORT TOKEN
 * A /ws request with another token gets 401. Prints each request path and each frame the app
 * sends; each line typed is sent as it is to every open socket, and "close N" closes them with N.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

public class ChatServer {
    public static void main(String[] a) throws Exception {
        List<WebSocket> open = new CopyOnWriteArrayList<>();
        WebSocketListener l = new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) { open.add(w); }
            @Override public void onMessage(WebSocket w, String t) { System.out.println("< " + t); }
            @Override public void onClosing(WebSocket w, int code, String r) { w.close(1000, null); }
            @Override public void onClosed(WebSocket w, int code, String r) { open.remove(w); System.out.println("closed " + code); }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) { open.remove(w); }
        };
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                System.out.println(r.getPath());
                boolean ok = r.getRequestUrl().encodedPath().equals("/ws")
                    && a[1].equals(r.getRequestUrl().queryParameter("token"));
                return ok ? new MockResponse().withWebSocketUpgrade(l) : new MockResponse().setResponseCode(401);
            }
        });
        server.start(Integer.parseInt(a[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            for (WebSocket w : open) {
                if (line.startsWith("close ")) w.close(Integer.parseInt(line.substring(6).trim()), null);
                else w.send(line);
            }
        }
        server.shutdown();
    }
}
