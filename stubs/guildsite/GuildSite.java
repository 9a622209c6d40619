// Stand-in for the guild site: a small HTTP server on loopback that serves the guild list page
// from stubs/guilds.txt (name, master, rank, members, intro; tab-separated), PAGE_SIZE guilds a
// page, n4pageno picking the page. With strtitlesearch it serves only the guilds whose name, or
// with strsearchcategory=GuildMaster whose master, holds the text. start() points the JVM's HTTP
// proxy at it, so the app's own address reaches it and no request leaves the machine.
package guildsite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuildSite {
    public static final int PAGE_SIZE = 3;

    public static List<String[]> guilds() throws IOException {
        List<String[]> guilds = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/guilds.txt"))) {
            guilds.add(line.split("\t"));
        }
        return guilds;
    }

    public static HttpServer start() throws IOException {
        List<String[]> guilds = guilds();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("/Guild/Search/List.aspx")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String text = query.get("strtitlesearch");
            int field = "GuildMaster".equals(query.get("strsearchcategory")) ? 1 : 0;
            List<String[]> found = new ArrayList<>();
            for (String[] g : guilds) {
                if (text == null || g[field].contains(text)) {
                    found.add(g);
                }
            }
            int from = (Integer.parseInt(query.get("n4pageno")) - 1) * PAGE_SIZE;
            StringBuilder html = new StringBuilder(
                    "<html><body><div class=\"tb_recomend tb_notice_lst2\"><table><tbody>");
            for (String[] g : found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()))) {
                html.append("<tr><td><ul class=\"tip_dot\"><li>길드명 : ").append(g[0])
                        .append("</li><li><em class=\"m_rank\">").append(g[2])
                        .append("</em><span><em class=\"g_master\">").append(g[1])
                        .append("</em></span><span><em class=\"member\">").append(g[3])
                        .append("</em></span></li></ul></td><td class=\"txt_type_v\">").append(g[4])
                        .append("</td></tr>");
            }
            byte[] body = html.append("</tbody></table></div></body></html>").toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
