// Stands in for the album service (AxDevice.svc), which can't be had: JDK only, one file.
// Start: java stubs/album-service/AlbumService.java [dataFolder] [port]
// (defaults: stubs/album-service/example and 8765, on this machine's loopback address).
// It serves the data folder it is given and works out every answer from the request and the files:
//   albums/<key>/album.json        {"AlbumName", "PhotographerId", "Private": true|false, "Sample": true|false}
//   albums/<key>/...               the album's files (Data.json, Shelf_400X400.dgpng, Shelf_700X700.dgpng, pages, videos)
//   photographers/<id>/photographer.json   the photographer's details; "PhotoPreview" names the photo file beside it
//   orders.txt                     one line appended per accepted order
// The key is the album's AlbumId and folder name: 9 characters, "XXXX-XXXX" as the app's key dialog joins them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unchecked")
public class AlbumService
{
    static Path myData;

    public static void main(String[] theArgs) throws IOException
    {
        myData = Paths.get(theArgs.length > 0 ? theArgs[0] : "stubs/album-service/example").toAbsolutePath().normalize();
        int lPort = theArgs.length > 1 ? Integer.parseInt(theArgs[1]) : 8765;
        HttpServer lServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lPort), 0);
        lServer.createContext("/AxDevice.svc/Fetch", theEx -> post(theEx, AlbumService::fetch));
        lServer.createContext("/AxDevice.svc/PlaceOrder", theEx -> post(theEx, AlbumService::placeOrder));
        lServer.createContext("/AxDevice.svc/Photographer", theEx -> post(theEx, AlbumService::photographerFetch));
        lServer.createContext("/albums/", AlbumService::file);
        lServer.createContext("/photographers/", AlbumService::file);
        lServer.start();
        System.out.println("Album service stand-in on http://localhost:" + lPort + " serving " + myData);
    }

    // ---- service calls (POST, JSON in and out) ----

    static void post(HttpExchange theEx, BiFunction<Map<String, Object>, String, Map<String, Object>> theCall) throws IOException
    {
        try (theEx)
        {
            if (!theEx.getRequestMethod().equals("POST"))
            {
                send(theEx, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> lRequest;
            try
            {
                lRequest = (Map<String, Object>) parse(new String(theEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e)
            {
                send(theEx, 400, "text/plain", ("Request body is not a JSON object: " + e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String lHost = theEx.getRequestHeaders().getFirst("Host");
            if (lHost == null)
                lHost = "localhost:" + theEx.getLocalAddress().getPort();
            Map<String, Object> lAnswer;
            try
            {
                lAnswer = theCall.apply(lRequest, "http://" + lHost);
            } catch (RuntimeException e)
            {
                send(theEx, 500, "text/plain", ("The data folder could not be read: " + e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println(theEx.getRequestURI() + " " + write(lRequest) + " -> " + write(lAnswer.get("ResponseHeader")));
            send(theEx, 200, "application/json; charset=utf-8", write(lAnswer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** LongRunningRegistrationService: an album key, or with an empty key RegistrationActivity's registration. */
    static Map<String, Object> fetch(Map<String, Object> theRequest, String theBase)
    {
        String lKey = text(theRequest, "AccessCode");
        if (lKey.isEmpty())
        {
            String lName = text(theRequest, "Name"), lEmail = text(theRequest, "Email");
            if (lName.isEmpty() || lEmail.isEmpty())
                return answer("Registration needs your name and e-mail address.", "0", null);
            // ResponseCode "2": the service's "Success" reaches the app without an album to download.
            return answer("Success", "2", map("Message", "Registered " + lName + " <" + lEmail + ">."));
        }
        Map<String, Object> lAlbum = album(lKey);
        if (lAlbum == null)
            return answer("The album key '" + lKey + "' is not known. Please check the key and try again.", "0", null);
        String lAlbumUrl = theBase + "/albums/" + lKey + "/";
        Map<String, Object> lContent = map("CompleteFile", lAlbumUrl + lKey + ".complete", "PreviewImage", lAlbumUrl + "Shelf_400X400.dgpng",
                "AccessCode", lKey, "AlbumType", Boolean.TRUE.equals(lAlbum.get("Private")) ? "Private" : "Public",
                "AlbumName", text(lAlbum, "AlbumName"));
        Map<String, Object> lPhotographer = photographer(text(lAlbum, "PhotographerId"), theBase);
        if (lPhotographer == null)
            return answer("The photographer of album '" + lKey + "' is not known to the service.", "0", null);
        return answer("Success", "1", map("Content", lContent, "Photographer", lPhotographer));
    }

    /** LongRunningPlaceOrderService: records the order in orders.txt and answers with the message the app shows. */
    static Map<String, Object> placeOrder(Map<String, Object> theRequest, String theBase)
    {
        String lItem = text(theRequest, "OrderItem"), lName = text(theRequest, "Name"), lMobile = text(theRequest, "Mobile"),
                lEmail = text(theRequest, "Email"), lAlbumId = text(theRequest, "AlbumId");
        if (lItem.isEmpty() || lName.isEmpty() || lMobile.isEmpty() || lEmail.isEmpty())
            return answer("An order needs the item, your name, mobile and e-mail address.", "0", null);
        Map<String, Object> lAlbum = album(lAlbumId);
        if (lAlbum == null)
            return answer("The album '" + lAlbumId + "' is not known, so the order was not placed.", "0", null);
        String lPhotographerId = text(lAlbum, "PhotographerId");
        Map<String, Object> lPhotographer = photographer(lPhotographerId, theBase);
        String lLine = Stream.of(LocalDateTime.now().withNano(0).toString(), lAlbumId, lPhotographerId, lItem, lName, lMobile, lEmail,
                text(theRequest, "PluginId"), text(theRequest, "DeviceId")).map(theField -> theField.replaceAll("\\s", " "))
                .collect(Collectors.joining("\t", "", "\n"));
        long lOrderNo;
        try
        {
            Path lOrders = myData.resolve("orders.txt");
            Files.write(lOrders, lLine.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            try (Stream<String> lLines = Files.lines(lOrders))
            {
                lOrderNo = lLines.count();
            }
        } catch (IOException e)
        {
            return answer("The order could not be recorded (" + e.getMessage() + "), please try again later.", "0", null);
        }
        String lBy = lPhotographer == null ? "The photographer" : text(lPhotographer, "Name");
        String lMessage = "Thank you, " + lName + ". Order " + lOrderNo + " for '" + lItem + "' of the album '" + text(lAlbum, "AlbumName")
                + "' is placed; " + lBy + " will contact you at " + lEmail + " or " + lMobile + ".";
        return answer("Success", "1", map("Message", lMessage, "OrderNo", "" + lOrderNo));
    }

    /** LongRunningPhotographerService: the photographer's details with the photo URL and sample albums. */
    static Map<String, Object> photographerFetch(Map<String, Object> theRequest, String theBase)
    {
        String lId = text(theRequest, "PhotographerId");
        Map<String, Object> lPhotographer = photographer(lId, theBase);
        if (lPhotographer == null)
            return answer("The photographer '" + lId + "' is not known to the service.", "0", null);
        return answer("Success", "1", map("Photographer", lPhotographer));
    }

    static Map<String, Object> answer(String theType, String theCode, Map<String, Object> theDetail)
    {
        Map<String, Object> lAnswer = map("ResponseHeader", map("ResponseType", theType, "ResponseCode", theCode));
        if (theDetail != null)
            lAnswer.put("ResponseDetail", theDetail);
        return lAnswer;
    }

    // ---- the data folder ----

    /** albums/<key>/album.json, or null when the key names no album folder. */
    static Map<String, Object> album(String theKey)
    {
        return readJson(myData.resolve("albums"), theKey, "album.json");
    }

    static Map<String, Object> photographer(String theId, String theBase)
    {
        Map<String, Object> lPhotographer = readJson(myData.resolve("photographers"), theId, "photographer.json");
        if (lPhotographer == null)
            return null;
        lPhotographer.put("PhotographerId", theId);
        lPhotographer.put("PhotoPreview", theBase + "/photographers/" + theId + "/" + text(lPhotographer, "PhotoPreview"));
        List<Object> lSamples = new ArrayList<>();
        for (String lKey : list(myData.resolve("albums")))
        {
            Map<String, Object> lAlbum = album(lKey);
            if (lAlbum != null && Boolean.TRUE.equals(lAlbum.get("Sample")) && theId.equals(lAlbum.get("PhotographerId")))
                lSamples.add(map("AccessCode", lKey, "AlbumName", text(lAlbum, "AlbumName"),
                        "PreviewImage", theBase + "/albums/" + lKey + "/Shelf_400X400.dgpng"));
        }
        lPhotographer.put("SampleAlbums", lSamples);
        return lPhotographer;
    }

    /** The album's .complete as the app keeps it: its meta plus every file of its folder, listed at request time. */
    static byte[] complete(String theKey) throws IOException
    {
        Map<String, Object> lAlbum = album(theKey);
        List<Object> lFiles = new ArrayList<>();
        for (String lName : list(myData.resolve("albums").resolve(theKey)))
        {
            Path lFile = myData.resolve("albums").resolve(theKey).resolve(lName);
            if (Files.isRegularFile(lFile) && !lName.equals("album.json"))
                lFiles.add(map("FileName", lName, "FileSizeBytes", "" + Files.size(lFile), "Downloaded", "0", "Uploaded", "1"));
        }
        return write(map("AlbumId", theKey, "AlbumName", text(lAlbum, "AlbumName"), "PhotographerId", text(lAlbum, "PhotographerId"),
                "Files", lFiles)).getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, Object> readJson(Path theParent, String theName, String theFile)
    {
        if (theName.isEmpty() || theName.contains("/") || theName.contains("\\") || theName.equals(".") || theName.equals(".."))
            return null;
        Path lFile = theParent.resolve(theName).resolve(theFile);
        try
        {
            return Files.isRegularFile(lFile) ? (Map<String, Object>) parse(Files.readString(lFile)) : null;
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    static List<String> list(Path theFolder)
    {
        try (Stream<Path> lStream = Files.list(theFolder))
        {
            return lStream.map(thePath -> thePath.getFileName().toString()).sorted().toList();
        } catch (IOException e)
        {
            return List.of();
        }
    }

    // ---- files (GET, honouring "Range: bytes=N-") ----

    static final Pattern COMPLETE = Pattern.compile("/albums/([^/]+)/\\1\\.complete");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    static void file(HttpExchange theEx) throws IOException
    {
        try (theEx)
        {
            String lPath = theEx.getRequestURI().getPath();
            Path lFile = myData.resolve(lPath.substring(1)).normalize();
            boolean lInside = lFile.startsWith(myData.resolve("albums")) || lFile.startsWith(myData.resolve("photographers"));
            Matcher lComplete = COMPLETE.matcher(lPath);
            InputStream lIn;
            long lLength;
            if (!theEx.getRequestMethod().equals("GET"))
            {
                send(theEx, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (lInside && lComplete.matches() && album(lComplete.group(1)) != null)
            {
                byte[] lBytes = complete(lComplete.group(1));
                lIn = new ByteArrayInputStream(lBytes);
                lLength = lBytes.length;
            } else if (lInside && Files.isRegularFile(lFile))
            {
                lIn = Files.newInputStream(lFile);
                lLength = Files.size(lFile);
            } else
            {
                send(theEx, 404, "text/plain", ("No such file: " + lPath).getBytes(StandardCharsets.UTF_8));
                return;
            }
            try (lIn)
            {
                String lRange = theEx.getRequestHeaders().getFirst("Range");
                Matcher lMatcher = lRange == null ? null : RANGE.matcher(lRange.trim());
                int lStatus = 200;
                long lStart = 0;
                if (lMatcher != null && lMatcher.matches())
                {
                    lStart = Long.parseLong(lMatcher.group(1));
                    if (lStart >= lLength)
                    {
                        theEx.getResponseHeaders().set("Content-Range", "bytes */" + lLength);
                        send(theEx, 416, "text/plain", new byte[0]);
                        return;
                    }
                    lStatus = 206;
                    theEx.getResponseHeaders().set("Content-Range", "bytes " + lStart + "-" + (lLength - 1) + "/" + lLength);
                }
                lIn.skipNBytes(lStart);
                theEx.getResponseHeaders().set("Accept-Ranges", "bytes");
                theEx.getResponseHeaders().set("Content-Type", contentType(lPath));
                theEx.sendResponseHeaders(lStatus, lLength - lStart);
                System.out.println("GET " + lPath + " " + (lRange == null ? "" : lRange + " ") + "-> " + lStatus + ", " + (lLength - lStart) + " bytes");
                try (OutputStream lOut = theEx.getResponseBody())
                {
                    lIn.transferTo(lOut);
                }
            }
        }
    }

    static String contentType(String thePath)
    {
        String lName = thePath.toLowerCase();
        if (lName.endsWith(".png") || lName.endsWith(".dgpng")) return "image/png";
        if (lName.endsWith(".jpg") || lName.endsWith(".jpeg") || lName.endsWith(".dgjpg")) return "image/jpeg";
        if (lName.endsWith(".mp4")) return "video/mp4";
        if (lName.endsWith(".json") || lName.endsWith(".complete")) return "application/json";
        return "application/octet-stream";
    }

    static void send(HttpExchange theEx, int theStatus, String theType, byte[] theBody) throws IOException
    {
        theEx.getResponseHeaders().set("Content-Type", theType);
        theEx.sendResponseHeaders(theStatus, theBody.length == 0 ? -1 : theBody.length);
        try (OutputStream lOut = theEx.getResponseBody())
        {
            lOut.write(theBody);
        }
    }

    // ---- a small JSON reader and writer (objects keep their key order) ----

    static Map<String, Object> map(Object... theKeysAndValues)
    {
        Map<String, Object> lMap = new LinkedHashMap<>();
        for (int i = 0; i < theKeysAndValues.length; i += 2)
            lMap.put((String) theKeysAndValues[i], theKeysAndValues[i + 1]);
        return lMap;
    }

    static String text(Map<String, Object> theMap, String theKey)
    {
        Object lValue = theMap == null ? null : theMap.get(theKey);
        return lValue == null ? "" : lValue.toString().trim();
    }

    static Object parse(String theText)
    {
        int[] lAt = {0};
        Object lValue = value(theText, lAt);
        if (skip(theText, lAt) < theText.length())
            throw new IllegalArgumentException("text after the JSON value at " + lAt[0]);
        return lValue;
    }

    static int skip(String theText, int[] theAt)
    {
        while (theAt[0] < theText.length() && Character.isWhitespace(theText.charAt(theAt[0])))
            theAt[0]++;
        return theAt[0];
    }

    static Object value(String theText, int[] theAt)
    {
        char lFirst = theText.charAt(skip(theText, theAt));
        if (lFirst == '{' || lFirst == '[')
        {
            char lClose = lFirst == '{' ? '}' : ']';
            Map<String, Object> lMap = new LinkedHashMap<>();
            List<Object> lList = new ArrayList<>();
            theAt[0]++;
            char lNext = theText.charAt(skip(theText, theAt));
            if (lNext == lClose)
                theAt[0]++;
            else
                do
                {
                    if (lFirst == '[')
                        lList.add(value(theText, theAt));
                    else
                    {
                        Object lKey = value(theText, theAt);
                        if (!(lKey instanceof String) || theText.charAt(skip(theText, theAt)) != ':')
                            throw new IllegalArgumentException("expected \"key\": at " + theAt[0]);
                        theAt[0]++;
                        lMap.put((String) lKey, value(theText, theAt));
                    }
                    lNext = theText.charAt(skip(theText, theAt));
                    theAt[0]++;
                } while (lNext == ',');
            if (lNext != lClose)
                throw new IllegalArgumentException("expected , or " + lClose + " at " + (theAt[0] - 1));
            return lFirst == '{' ? lMap : lList;
        }
        if (lFirst == '"')
        {
            StringBuilder lOut = new StringBuilder();
            for (char c = theText.charAt(++theAt[0]); c != '"'; c = theText.charAt(++theAt[0]))
            {
                if (c == '\\')
                {
                    c = theText.charAt(++theAt[0]);
                    if (c == 'u')
                    {
                        c = (char) Integer.parseInt(theText.substring(theAt[0] + 1, theAt[0] + 5), 16);
                        theAt[0] += 4;
                    } else
                        c = switch (c) { case 'b' -> '\b'; case 'f' -> '\f'; case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; default -> c; };
                }
                lOut.append(c);
            }
            theAt[0]++;
            return lOut.toString();
        }
        int lStart = theAt[0];
        while (theAt[0] < theText.length() && "{}[],: \t\r\n".indexOf(theText.charAt(theAt[0])) < 0)
            theAt[0]++;
        String lWord = theText.substring(lStart, theAt[0]);
        return switch (lWord) { case "true" -> Boolean.TRUE; case "false" -> Boolean.FALSE; case "null" -> null; default -> new BigDecimal(lWord); };
    }

    static String write(Object theValue)
    {
        if (theValue instanceof Map<?, ?> lMap)
        {
            List<String> lParts = new ArrayList<>();
            lMap.forEach((theKey, theItem) -> lParts.add(write(theKey) + ":" + write(theItem)));
            return "{" + String.join(",", lParts) + "}";
        }
        if (theValue instanceof List<?> lList)
            return "[" + String.join(",", lList.stream().map(AlbumService::write).toList()) + "]";
        if (theValue instanceof String lText)
        {
            StringBuilder lOut = new StringBuilder("\"");
            for (char c : lText.toCharArray())
                lOut.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
            return lOut.append('"').toString();
        }
        return String.valueOf(theValue);
    }
}
