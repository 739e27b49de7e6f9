// Stand-in for the game's forum server, which is not rebuilt here: a small HTTP server on this
// machine that does the forum's work for real. It stores the posts the game sends while it runs,
// pages them newest first, and serves the notice (notice.txt) and the digest (digest.txt, one
// "author|text" a line) from its folder.
//
// Start: java stubs/forum/ForumServer.java [port [folder]]   (port 8765, folder stubs/forum)
//
// Requests, as the game sends them: c=getNotify; c=getMSG&type=0|1&rc=N&page=P (type 1 is the
// digest); c=sendMSG&uname=...&msg=... . The posted text comes percent-encoded (non-ASCII as
// UTF-8); the request line is read up to its last " HTTP/". Answers are UTF-8 and start with
// U+FEFF, the mark the game's decoder drops; lines are separated by '|'.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumServer implements Runnable {
    final ServerSocket socket;
    final String notice;
    final List<String[]> posts = new ArrayList<String[]>();
    final List<String[]> digest = new ArrayList<String[]>();

    public ForumServer(int port, File folder) throws IOException {
        notice = read(new File(folder, "notice.txt")).trim();
        for (String line : read(new File(folder, "digest.txt")).split("\n")) {
            if (line.indexOf('|') > 0) {
                digest.add(line.trim().split("\\|", 2));
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/forum");
        ForumServer server = new ForumServer(port, folder);
        System.out.println("forum stand-in on http://127.0.0.1:" + port + "/jhxq/RC?");
        server.run();
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                // a broken connection ends only that request
            }
        }
    }

    void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        while (readLine(in).length() > 0) {
            // the headers (X-Online-Host and the others) are not needed
        }
        int from = requestLine.indexOf(' ') + 1;
        int to = requestLine.lastIndexOf(" HTTP/");
        String target = to > from ? requestLine.substring(from, to) : "";
        Map<String, String> query = new HashMap<String, String>();
        int q = target.indexOf('?');
        for (String pair : (q >= 0 ? target.substring(q + 1) : "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        String answer = answer(query);
        OutputStream out = client.getOutputStream();
        byte[] body = ("\uFEFF" + (answer == null ? "" : answer)).getBytes(StandardCharsets.UTF_8);
        String head = (answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    synchronized String answer(Map<String, String> query) {
        String command = query.get("c");
        if ("getNotify".equals(command)) {
            return notice;
        }
        if ("sendMSG".equals(command)) {
            String name = query.get("uname");
            String text = query.get("msg");
            if (name == null || text == null || name.trim().isEmpty() || text.trim().isEmpty()) {
                return null;
            }
            posts.add(0, new String[] {name.trim(), text.trim()});
            return "ok";
        }
        if ("getMSG".equals(command)) {
            List<String[]> list = "1".equals(query.get("type")) ? digest : posts;
            int perPage = number(query.get("rc"), 5);
            int page = number(query.get("page"), 1);
            StringBuilder text = new StringBuilder();
            for (int i = (page - 1) * perPage; page > 0 && i < page * perPage && i < list.size(); i++) {
                text.append(text.length() > 0 ? "|" : "").append(list.get(i)[0]).append('|').append(list.get(i)[1]);
            }
            return text.toString();
        }
        return null;
    }

    static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** %xx escapes are UTF-8 bytes; everything else stands for itself. */
    static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                bytes.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                bytes.write(raw[i]);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public void stop() throws IOException {
        socket.close();
    }
}
