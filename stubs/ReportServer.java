// Stand-in for the report server, which can't be had here: it takes the app's form POST at /report,
// stores a valid report (the photo as a .jpg, a line in reports.tsv) and answers {"success":"yes"},
// or {"success":"no"} with the reason. Start it with: java stubs/ReportServer.java [port] [folder]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class ReportServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("reports").toFile();
        start(port, folder);
        System.out.println("Reports on port " + port + " go to " + folder);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/report", exchange -> {
            String answer;
            try {
                store(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), folder);
                answer = "{\"success\":\"yes\"}";
            } catch (Exception e) {
                answer = "{\"success\":\"no\",\"reason\":\"" + e.getMessage() + "\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static synchronized void store(String body, File folder) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        for (String name : new String[] {"type", "photo", "x", "y"}) {
            if (form.getOrDefault(name, "").isEmpty()) {
                throw new IllegalArgumentException(name + " is missing");
            }
        }
        Double.parseDouble(form.get("x"));
        Double.parseDouble(form.get("y"));
        byte[] photo = Base64.getMimeDecoder().decode(form.get("photo"));
        if (photo.length < 2 || photo[0] != (byte) 0xFF || photo[1] != (byte) 0xD8
                || ImageIO.read(new ByteArrayInputStream(photo)) == null) {
            throw new IllegalArgumentException("photo is not a JPEG");
        }
        File photoFile = File.createTempFile("report", ".jpg", folder);
        Files.write(photoFile.toPath(), photo);
        String line = String.join("\t", form.get("type"), form.getOrDefault("comment", "").replaceAll("[\t\r\n]", " "),
                form.get("x"), form.get("y"), form.getOrDefault("by", ""), photoFile.getName()) + "\n";
        Files.write(new File(folder, "reports.tsv").toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
