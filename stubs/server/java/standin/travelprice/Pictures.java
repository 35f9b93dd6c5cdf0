/*
 * Stand-in for the pictures and booking pages that the travel-price API's answers link to
 * (carrier, agent and website logos, car and hotel photos, agents' booking pages). Served by the
 * travel-price stand-in at partners.api.skyscanner.net: pictures are drawn from the names in the
 * data (a coloured card with the name), pages describe the booking the link stands for.
 */
package standin.travelprice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import standin.travelprice.TravelPriceServer.Request;
import standin.travelprice.TravelPriceServer.Response;

final class Pictures {

    private final TravelData data;
    private final FlightPrices flights;
    private final CarHirePrices cars;

    Pictures(TravelData data, FlightPrices flights, CarHirePrices cars) {
        this.data = data;
        this.flights = flights;
        this.cars = cars;
    }

    /** /images/{airlines|agents|hotel-agents|websites|cars}/{id}.png and /images/hotels/{hotel}/{n}/{size}.jpg */
    Response image(List<String> s) throws IOException {
        if (s.size() == 3) {
            String kind = s.get(1);
            String id = s.get(2).replaceAll("\\.png$", "");
            String label = null;
            if (kind.equals("airlines") && data.carriers.containsKey(id)) {
                label = data.carriers.get(id).optString("name");
            } else if (kind.equals("agents") && id.matches("\\d+") && data.flightAgents.containsKey(Integer.parseInt(id))) {
                label = data.flightAgents.get(Integer.parseInt(id)).optString("name");
            } else if (kind.equals("hotel-agents") && id.matches("\\d+") && data.hotelAgents.containsKey(Integer.parseInt(id))) {
                label = data.hotelAgents.get(Integer.parseInt(id)).optString("name");
            } else if (kind.equals("websites") && data.websites.containsKey(id)) {
                label = data.websites.get(id).optString("name");
            } else if (kind.equals("cars") && data.carImageIds.containsKey(id)) {
                label = id.replace('_', ' ');
            }
            if (label == null) {
                return null;
            }
            int w = kind.equals("cars") ? 240 : 120;
            int h = kind.equals("cars") ? 160 : 60;
            return Response.bytes("image/png", draw(label, w, h, "png"));
        }
        if (s.size() == 5 && s.get(1).equals("hotels") && s.get(2).matches("\\d+") && s.get(3).matches("\\d+")) {
            JSONObject hotel = data.hotels.get(Integer.parseInt(s.get(2)));
            int n = Integer.parseInt(s.get(3));
            if (hotel == null || n >= hotel.optInt("image_count")) {
                return null;
            }
            int w;
            int h;
            if (s.get(4).startsWith("rmt")) {
                w = 160;
                h = 120;
            } else if (s.get(4).startsWith("mca")) {
                w = 640;
                h = 427;
            } else {
                w = 1024;
                h = 683;
            }
            return Response.bytes("image/jpeg", draw(hotel.optString("name") + " #" + (n + 1), w, h, "jpg"));
        }
        return null;
    }

    private static byte[] draw(String label, int w, int h, String format) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = label.hashCode();
        g.setColor(new Color(80 + (hash & 0x7f), 80 + ((hash >> 8) & 0x7f), 80 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(0, h * 2 / 3, w, h / 3);
        try {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 6)));
            g.drawString(label, 4, h - h / 9);
        } catch (Throwable noFonts) {
            // a machine without fonts gets the card without its name
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** /deeplink/flight/{session}/{agent}/{out};{in}, /deeplink/car/{session}/{n}, /deeplink/agent/{id} */
    Response page(Request r) {
        List<String> s = r.segments;
        String text = null;
        try {
            if (s.size() == 5 && s.get(1).equals("flight")) {
                String[] legs = s.get(4).split(";", -1);
                text = flights.describeBooking(s.get(2), Integer.parseInt(s.get(3)), legs[0], legs.length > 1 ? legs[1] : "");
            } else if (s.size() == 4 && s.get(1).equals("car")) {
                text = cars.describeCar(s.get(2), Integer.parseInt(s.get(3)));
            } else if (s.size() == 3 && s.get(1).equals("agent") && data.flightAgents.containsKey(Integer.parseInt(s.get(2)))) {
                text = data.flightAgents.get(Integer.parseInt(s.get(2))).optString("name");
            }
        } catch (NumberFormatException e) {
            text = null;
        }
        if (text == null) {
            return null;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Booking</title></head><body><p>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
        return Response.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
