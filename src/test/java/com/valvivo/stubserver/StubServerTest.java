/*
 * Runs StubServer by itself and talks to it over HTTP. Each test gets its own running server and
 * reaches it through helpers that post forms, open GETs and send a hand-built multipart upload.
 * Replies are read as a JSON envelope whose code is 0 on success. The checks cover login errors
 * and answers, cursor paging through a registered list handler, and the token, upload and
 * file-serving path.
 */
package com.valvivo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in backend's own rules that the app's jobs rest on: the envelope and login answers, paging to
 * nextid 0, and uploads served back by the file host.
 */
public class StubServerTest {

    private final StubServer server = new StubServer(0);

    {
        // JUnit makes a new instance for each test, so every test starts its own server here, and
        // stop() ends it afterwards.
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginChecksThePasswordHash() throws IOException {
        JsonObject wrong = call("main/loginV2", "account", "13800000001", "password", "x", "clientid", "0");
        assertEquals(ApiError.BAD_LOGIN, wrong.get("code").getAsInt());
        assertEquals("账号或密码错误", wrong.get("info").getAsString());

        // getShaMD5("123456") = SHA-1 hex of the MD5 hex
        JsonObject ok = call("main/loginV2", "account", "13800000001",
                "password", "10c848270f97bdd60fbbd58f058add953f69c99b", "clientid", "cid-1");
        assertEquals(0, ok.get("code").getAsInt());
        JsonObject user = ok.getAsJsonObject("result").getAsJsonObject("user");
        assertEquals("10001", user.get("uid").getAsString());
        // The login answer leaves out the password and gives the avatar as a full url on this
        // server; the clientid that was sent is stored on the server's user.
        assertFalse(user.has("password"));
        assertEquals(server.getBaseUrl() + "files/img/u10001.png", user.get("avatar").getAsString());
        assertTrue(ok.getAsJsonObject("result").getAsJsonObject("url").has("course_assess_url"));
        assertEquals("cid-1", server.user("10001").get("clientid").getAsString());

        assertEquals(ApiError.NO_USER, call("main/logout", "uid", "999").get("code").getAsInt());
        // An unknown path still answers with a JSON envelope, with code 404.
        assertEquals(404, call("no/such").get("code").getAsInt());
    }

    @Test
    public void pagesWalkToNextIdZero() throws IOException {
        final JsonArray list = new JsonArray();
        for (int i = 0; i < 12; i++) {
            list.add(i);
        }
        // Twelve items with a page size of 10: the first call (nextid -1) gives items 0 to 9 and a
        // cursor. The second call uses the other spellings next_id and size, gives items 10 and
        // 11, and returns nextid 0, which ends the walk.
        server.on("test/list", req -> StubServer.page(req, list));
        JsonObject first = call("test/list", "nextid", "-1", "pagesize", "10");
        assertEquals(10, first.getAsJsonArray("result").size());
        JsonObject second = call("test/list", "next_id", first.get("nextid").getAsString(), "size", "10");
        assertEquals(10, second.getAsJsonArray("result").get(0).getAsInt());
        assertEquals(2, second.getAsJsonArray("result").size());
        assertEquals(0, second.get("nextid").getAsInt());
    }

    @Test
    public void uploadIsServedBack() throws IOException {
        String token = call("upload/token").getAsJsonObject("result").get("token").getAsString();
        byte[] video = "not really a video".getBytes(StandardCharsets.UTF_8);
        assertEquals(401, upload("bad", video).getResponseCode());

        HttpURLConnection c = upload(token, video);
        assertEquals(200, c.getResponseCode());
        JsonObject answer = JsonParser.parseString(new String(read(c), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("and-ieep/a.mp4", answer.get("key").getAsString());

        // The upload is served at files/ plus its key, byte for byte and with a matching length.
        HttpURLConnection file = get("files/and-ieep/a.mp4");
        assertEquals(video.length, file.getContentLength());
        assertArrayEquals(video, read(file));
        // A vframe/jpg query gives a frame image instead of the file; its first two bytes are the
        // JPEG start marker.
        byte[] thumb = read(get("files/and-ieep/a.mp4?vframe/jpg/offset/1"));
        assertEquals((byte) 0xff, thumb[0]);
        assertEquals((byte) 0xd8, thumb[1]);
        assertEquals(404, get("files/and-ieep/none.mp4").getResponseCode());
    }

    /**
     * Posts params as an url-encoded form and parses the JSON reply. Params alternate name and
     * value, so call(p, "a", "1", "b", "x y") sends a=1&b=x+y, and an odd count fails on the
     * missing value.
     */
    private JsonObject call(String path, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // With doOutput set, taking the output stream turns the request into a POST.
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(read(c), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    }

    /**
     * Writes the token, key and file parts; the key is fixed at and-ieep/a.mp4, which the upload
     * test expects back. The body goes out when the response code is read.
     */
    private HttpURLConnection upload(String token, byte[] data) throws IOException {
        HttpURLConnection c = get("upload");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        OutputStream out = c.getOutputStream();
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\nand-ieep/a.mp4\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        // Error replies are read from the error stream, so 4xx envelopes such as the unknown-path
        // one still parse.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
