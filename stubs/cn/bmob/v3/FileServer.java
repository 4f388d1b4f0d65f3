/* Stand-in for the Bmob SDK and cloud service: the file store and its tiny http server (local replacement, see README). */
package cn.bmob.v3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Internal to the replacement (used by BmobFile). Files live in {@code <store>/files/<id>/<name>}
 * and are served over HTTP/1.1 (GET and HEAD, Content-Length, 404) as
 * {@code http://<host>:<port>/<id>/<name>}. The server starts on first need.
 * <p>
 * Settings: the host comes from the system property {@value #HOST_PROPERTY}, else the key "host" of
 * {@code <store>/fileserver.properties}, else "localhost"; it is both the bind address and the URL
 * host. The port comes from {@value #PORT_PROPERTY}, else the key "port" of that file, else 0 (any
 * free port). A port chosen by the system is written back to the file as "port", so the URLs kept
 * in the tables still work after a restart.
 */
public final class FileServer {
    public static final String HOST_PROPERTY = "bmob.fileserver.host";
    public static final String PORT_PROPERTY = "bmob.fileserver.port";

    private final File root;
    private final File settingsFile;
    private ServerSocket serverSocket;
    private String baseUrl;

    FileServer(File storeDir) {
        root = new File(storeDir, "files");
        settingsFile = new File(storeDir, "fileserver.properties");
    }

    boolean hasFiles() {
        String[] names = root.list();
        return names != null && names.length > 0;
    }

    /** Copies the file into the store and answers its URL (the name is kept in the URL path). */
    public String store(File source) throws IOException {
        String base = start();
        String id = LocalStore.randomId(16);
        File dir = new File(root, id);
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, source.getName());
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return base + "/" + id + "/" + URLEncoder.encode(source.getName(), "UTF-8").replace("+", "%20");
    }

    /** Deletes the stored file a URL of this server names; false when there is none. */
    public boolean delete(String url) {
        File file;
        try {
            file = resolve(new URL(url).getPath());
        } catch (IOException e) {
            return false;
        }
        if (file == null || !file.delete()) {
            return false;
        }
        file.getParentFile().delete();
        return true;
    }

    /**
     * Starts the server if needed and answers "http://host:port". The host lookup and the bind run
     * on a short-lived thread, as Android forbids name lookups on the main thread.
     */
    synchronized String start() throws IOException {
        if (baseUrl != null) {
            return baseUrl;
        }
        final Object[] outcome = new Object[1];
        Thread binder = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    outcome[0] = bind();
                } catch (IOException e) {
                    outcome[0] = e;
                }
            }
        }, "bmob-file-server-start");
        binder.start();
        try {
            binder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting the file server");
        }
        if (outcome[0] instanceof IOException) {
            throw (IOException) outcome[0];
        }
        return baseUrl;
    }

    private String bind() throws IOException {
        Properties settings = new Properties();
        if (settingsFile.isFile()) {
            InputStream in = new FileInputStream(settingsFile);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        String host = System.getProperty(HOST_PROPERTY, settings.getProperty("host", "localhost")).trim();
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, settings.getProperty("port", "0")).trim());
        InetAddress address = InetAddress.getByName(host);
        ServerSocket socket;
        try {
            socket = new ServerSocket(port, 50, address);
        } catch (BindException e) {
            if (port == 0) {
                throw e;
            }
            socket = new ServerSocket(0, 50, address);
        }
        if (socket.getLocalPort() != port) {
            settings.setProperty("port", String.valueOf(socket.getLocalPort()));
            OutputStream out = new FileOutputStream(settingsFile);
            try {
                settings.store(out, "local file server of the Bmob replacement");
            } finally {
                out.close();
            }
        }
        final ServerSocket listening = socket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(listening);
            }
        }, "bmob-file-server");
        acceptor.setDaemon(true);
        acceptor.start();
        serverSocket = socket;
        baseUrl = "http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + socket.getLocalPort();
        return baseUrl;
    }

    synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            serverSocket = null;
            baseUrl = null;
        }
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                continue;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(client);
                }
            }, "bmob-file-server-request");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String requestLine = readLine(in);
            String header = requestLine;
            while (header != null && header.length() > 0) {
                header = readLine(in);
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) {
                respond(out, "400 Bad Request", null, false);
            } else if (!parts[0].equals("GET") && !parts[0].equals("HEAD")) {
                respond(out, "405 Method Not Allowed", null, false);
            } else {
                String path = parts[1];
                int query = path.indexOf('?');
                if (query >= 0) {
                    path = path.substring(0, query);
                }
                File file = resolve(path);
                boolean head = parts[0].equals("HEAD");
                respond(out, file == null ? "404 Not Found" : "200 OK", file, head);
            }
            out.flush();
        } catch (IOException ignored) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void respond(OutputStream out, String status, File file, boolean head) throws IOException {
        byte[] body = file == null ? (status + "\n").getBytes("UTF-8") : null;
        long length = file == null ? body.length : file.length();
        String type = file == null ? "text/plain; charset=utf-8" : URLConnection.guessContentTypeFromName(file.getName());
        String headers = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes("ISO-8859-1"));
        if (head) {
            return;
        }
        if (file == null) {
            out.write(body);
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    /** Maps a raw URL path "/<id>/<name>" to a stored file, or null. */
    private File resolve(String rawPath) throws IOException {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        File file = new File(root, path);
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n' && line.size() < 8192) {
            if (c != '\r') {
                line.write(c);
            }
            c = in.read();
        }
        return line.toString("ISO-8859-1");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
