// Stand-in for the app's server (test double, not the real backend): one parsed request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request as the handlers see it: method, host, the endpoint name (the path without slashes)
 * and the parameters from the query string and from a form or multipart body (body wins).
 * Multipart parts that carry a filename are kept as files.
 */
final class Request {

    /** An uploaded file part. */
    static final class Part {
        final String filename;
        final String contentType;
        final byte[] bytes;

        Part(String filename, String contentType, byte[] bytes) {
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final String method;
    final String host;
    final String fun;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, Part> files = new LinkedHashMap<String, Part>();

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        fun = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            String t = type.toLowerCase(Locale.ROOT);
            if (t.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1));
            } else if (t.startsWith("multipart/form-data")) {
                parseMultipart(body, type);
            }
        }
    }

    /** The parameter's value, or "" when absent. */
    String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private void parseMultipart(byte[] body, String type) {
        String b = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                b = piece.substring(9).replace("\"", "");
            }
        }
        if (b == null) {
            return;
        }
        byte[] first = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return;
        }
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int hdrEnd = indexOf(body, blank, start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) {
                return;
            }
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[next - (hdrEnd + 4)];
            System.arraycopy(body, hdrEnd + 4, content, 0, content.length);
            String name = attr(headers, "name");
            String filename = attr(headers, "filename");
            String ctype = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    files.put(name, new Part(filename, ctype, content));
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + delim.length;
        }
    }

    /** Reads name="..." from the Content-Disposition line. */
    private static String attr(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            int k = line.indexOf("; " + key + "=\"");
            if (k < 0) {
                k = line.indexOf(";" + key + "=\"");
                if (k < 0) {
                    return null;
                }
                k -= 1;
            }
            int st = k + key.length() + 4;
            int end = line.indexOf('"', st);
            return end < 0 ? null : line.substring(st, end);
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int k = from; k <= a.length - p.length; k++) {
            for (int j = 0; j < p.length; j++) {
                if (a[k + j] != p[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
