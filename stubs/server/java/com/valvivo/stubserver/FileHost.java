/*
 * Seed files are built once into the in-memory map, uploads add to or overwrite it, and downloads
 * read from it. An upload only counts if its token is in the set filled by upload/token.
 */
package com.valvivo.stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's file host (AppConfig.FILE_HOST, the cloud storage of uploads and the download
 * server of updates), on the same server as the gateway:
 * <ul>
 * <li>GET files/KEY serves a file with its Content-Length; files/KEY?vframe/jpg/offset/1 answers a JPEG
 * (the thumbnail of a video);</li>
 * <li>upload/token gives an upload token and the public domain (in the envelope);</li>
 * <li>POST upload (multipart form: token, key, file) keeps the file under key and answers {"key","hash"};
 * the file is then served at domain + key.</li>
 * </ul>
 * The downloads it starts with (update APK, resource zip, pictures, videos) are made from the "files"
 * section of seed.json: "png #rrggbb", "apk SIZE", "zip", "video SIZE".
 */
public class FileHost {

    private final StubServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Set<String> tokens = new HashSet<String>();

    private FileHost(StubServer server) {
        this.server = server;
        JsonObject seed = server.data().getAsJsonObject("files");
        if (seed != null) {
            for (String key : seed.keySet()) {
                files.put(key, make(key, seed.get(key).getAsString()));
            }
        }
    }

    public static void register(final StubServer server) {
        final FileHost host = new FileHost(server);
        server.onPrefix("files/", host::download);
        server.on("upload/token", req -> host.token());
        server.on("upload", host::upload);
        // qiniu-style clients post the form to the host's root
        server.on("", host::upload);
    }

    private Object download(StubServer.Request req) {
        String key = URLDecoder.decode(req.path().substring("files/".length()), StandardCharsets.UTF_8);
        // a picture's thumbnail version (the feed asks URL + "!/sq/200") is the picture itself
        if (key.contains("!/")) {
            key = key.substring(0, key.indexOf("!/"));
        }
        byte[] body = files.get(key);
        if (body == null) {
            return new StubServer.Raw(404, "text/plain; charset=utf-8",
                    ("文件不存在：" + key).getBytes(StandardCharsets.UTF_8));
        }
        String query = req.query();
        // Answers a solid 320x180 JPEG whose colour comes from the file's hash, whatever the
        // stored bytes are, whereas Qiniu's vframe decodes a real frame from the video.
        if (query != null && query.startsWith("vframe/jpg")) {
            return new StubServer.Raw(200, "image/jpeg", image("jpg", colorOf(body), 320, 180));
        }
        return new StubServer.Raw(200, typeOf(key), body);
    }

    private JsonObject token() {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "media");
        // The deadline is written but never checked, and the middle part is the base64 of a new id
        // rather than an HMAC signature, so a token stays valid for the server's lifetime, unlike
        // Qiniu, which rejects a badly signed or expired token.
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        Base64.Encoder b64 = Base64.getUrlEncoder();
        String token = "stub:" + b64.encodeToString(server.newId().getBytes(StandardCharsets.UTF_8)) + ":"
                + b64.encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        tokens.add(token);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("domain", server.getBaseUrl() + "files/");
        return result;
    }

    private Object upload(StubServer.Request req) {
        StubServer.Part file = req.file("file");
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!tokens.contains(req.get("token", ""))) {
            status = 401;
            answer.addProperty("error", "invalid token");
        } else if (file == null) {
            status = 400;
            answer.addProperty("error", "file is empty");
        } else {
            String hash = etag(file.bytes);
            String key = req.get("key", hash);
            files.put(key, file.bytes);
            answer.addProperty("key", key);
            answer.addProperty("hash", hash);
        }
        return new StubServer.Raw(status, "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- made files

    private static byte[] make(String key, String spec) {
        String[] parts = spec.split(" ");
        switch (parts[0]) {
            case "png":
                return image("png", Color.decode(parts[1]), 96, 96);
            case "apk":
                return zip(key, "AndroidManifest.xml", "classes.dex", Integer.parseInt(parts[1]));
            case "zip":
                return zip(key, "index.html", null, 0);
            default:
                return filler(key, Integer.parseInt(parts[1]));
        }
    }

    private static byte[] image(String format, Color color, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A zip with a small text entry and, if given, a stored entry of size bytes */
    private static byte[] zip(String key, String textEntry, String dataEntry, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(textEntry));
            zip.write(("<html><body>" + key + "</body></html>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (dataEntry != null) {
                byte[] data = filler(key, size);
                ZipEntry entry = new ZipEntry(dataEntry);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] filler(String key, int size) {
        byte[] data = new byte[size];
        new Random(key.hashCode()).nextBytes(data);
        return data;
    }

    private static Color colorOf(byte[] body) {
        return new Color(etag(body).hashCode() & 0x7f7f7f);
    }

    private static String typeOf(String key) {
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp4":
                return "video/mp4";
            case "apk":
                return "application/vnd.android.package-archive";
            case "zip":
                return "application/zip";
            case "amr":
            case "mp3":
                return "audio/" + ext;
            default:
                return "application/octet-stream";
        }
    }

    /** The hash of a stored file: URL-safe base64 of 0x16 and the SHA-1 of the bytes */
    private static String etag(byte[] bytes) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(bytes);
            byte[] tagged = new byte[sha1.length + 1];
            tagged[0] = 0x16;
            System.arraycopy(sha1, 0, tagged, 1, sha1.length);
            return Base64.getUrlEncoder().encodeToString(tagged);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
