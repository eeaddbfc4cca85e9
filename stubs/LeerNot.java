// Stand-in for the app's web service: answers POST /app/leer_not.php on 127.0.0.1:80 with the
// notifications stored for the form field iduser in stubs/data/<iduser>.json. Run from the project root.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LeerNot {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/app/leer_not.php", exchange -> {
            String iduser = "";
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (field.startsWith("iduser=")) {
                    iduser = URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8);
                }
            }
            Path stored = Path.of("stubs/data", iduser + ".json");
            byte[] answer = Files.isRegularFile(stored) ? Files.readAllBytes(stored)
                    : "{\"notificacion\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
