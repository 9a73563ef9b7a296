/*
 * Fetches and inspects VAST ad XML for the player. parseVast downloads the tag on a new thread,
 * hands it to VASTProcessor with a DefaultMediaPicker and passes the resulting model, or null on a
 * processing error, to an Observer. The other helpers read an Android prompt or a skip marker from
 * the model's DOM, fill a random placeholder in the tag URL and request tracking URLs. None of
 * them throws: failures are logged and become null, false or a skipped step.
 */
package co.evrato.mercury.videoplayer.activity;

import android.content.Context;

import co.evrato.mercury.MLog;
import co.evrato.mercury.videoplayer.vast.model.VASTModel;
import co.evrato.mercury.videoplayer.vast.processor.VASTProcessor;
import co.evrato.mercury.videoplayer.vast.util.DefaultMediaPicker;
import co.evrato.mercury.videoplayer.vast.util.HttpTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Observer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastTools {

    public static String fetchContent(String url) {
        return downloadContent(url);
    }


    /**
     * Reads the body line by line and rejoins the lines with the platform line separator, so a
     * non-empty result ends with one. Any failure, from a malformed URL to a read error, is logged
     * and yields null, and the reader is closed in every case.
     */
    public static String downloadContent(String vastUrl) {
        BufferedReader in = null;
        try {
            URL url = new URL(vastUrl);
            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append(System.getProperty("line.separator"));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
           MLog.e(VastTools.class.getSimpleName(), e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }


    /**
     * Every %%RANDOM%% token gets the same number. For example, Math.random() of 0.5 gives
     * floor(4.5E9) + 1E9 = 5500000000.
     */
    public static String correctVastUrl(String s) {

        // Replaces the placeholder with a random 10-digit number
        long random = (long) Math.floor(Math.random() * 9E09) + 1000000000L;

        return s.replace("%%RANDOM%%", String.valueOf(random));

    }


    /**
     * A null list is a no-op; otherwise each URL is passed to HttpTools in list order.
     */
    public static void fireUrls(List<String> urls) {

        if (urls == null) {
            return;
        }

        for (String url : urls) {
            HttpTools.httpGetURL(url);
        }

    }


    /**
     * Scans every Extension below the root in document order, and the first Prompt child of each
     * Android extension overwrites the text, so the last matching extension wins. An Extension
     * without platformType throws, and the catch returns any text found before it; no match gives
     * null.
     */
    public static String getOverlayText(VASTModel vastModel) {
        String overlayText = null;
        try {
            Document doc = vastModel.getVastsDocument();
            NodeList nodes = doc.getDocumentElement().getElementsByTagName("Extension");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String platform = node.getAttributes().getNamedItem("platformType").getNodeValue();
                if (platform.equals("Android")) {
                    NodeList children = node.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        if (child.getNodeName().equals("Prompt")) {
                            overlayText = child.getTextContent();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(VastTools.class.getSimpleName(), e.getMessage());
        }
        return overlayText;
    }

    public static boolean isSkipVast(VASTModel vastModel) {

        try {
            Document doc = vastModel.getVastsDocument();
            // True only when the attribute at index 0 of the first Ad element's attribute map is
            // SKIPAD; a missing Ad or attribute throws and gives false.
            return doc.getElementsByTagName("Ad").item(0).getAttributes().item(0).getNodeValue().equals("SKIPAD");
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(VastTools.class.getSimpleName(), e.getMessage());
        }
        return false;
    }

    /**
     * The observer is called on the new thread with a null Observable, so callers that touch views
     * must post back to the UI thread.
     */
    public static void parseVast(final Context ctx, final String vastUrl, final Observer observer) {


        new Thread(new Runnable() {
            @Override
            public void run() {

                String vastContent = fetchContent(vastUrl);
                DefaultMediaPicker mediaPicker = new DefaultMediaPicker(ctx);
                VASTProcessor vastProcessor = new VASTProcessor(mediaPicker);
                int errorStatus = vastProcessor.process(vastContent);
                if (errorStatus == VASTProcessor.ERROR_NONE) {
                    VASTModel vastModel = vastProcessor.getModel();
                    observer.update(null, vastModel);
                } else {
                    MLog.e(VastTools.class.getSimpleName(), "error=" + errorStatus);
                    observer.update(null, null);
                }
            }
        }).start();

    }


}
