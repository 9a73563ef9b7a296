package co.evrato.mercury.videoplayer.vast.processor;

import co.evrato.mercury.MLog;
import co.evrato.mercury.videoplayer.vast.model.VASTModel;
import co.evrato.mercury.videoplayer.vast.util.DefaultMediaPicker;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a VAST 2/3 response with the JDK's DOM and picks its media file. process gives 0, or
 * the standard VAST error number; the model exists only after a 0.
 */
public class VASTProcessor {

    public static final String TAG = "VASTProcessor";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_SCHEMA_VALIDATION = 101;
    public static final int ERROR_NO_ADS = 303;
    public static final int ERROR_NO_SUPPORTED_MEDIA = 403;

    public final DefaultMediaPicker mediaPicker;
    public VASTModel model;

    public VASTProcessor(DefaultMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    public VASTModel getModel() {
        return model;
    }

    /**
     * A response whose ads carry no MediaFile at all (e.g. a SKIPAD marker) still gives 0, with
     * no picked media file.
     */
    public int process(String xml) {
        model = null;
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            MLog.e(TAG, "process parse error=" + e.getMessage());
            return ERROR_XML_PARSE;
        }
        if (!"VAST".equals(document.getDocumentElement().getNodeName())) {
            return ERROR_SCHEMA_VALIDATION;
        }
        if (document.getElementsByTagName("Ad").getLength() == 0) {
            return ERROR_NO_ADS;
        }
        NodeList mediaFiles = document.getElementsByTagName("MediaFile");
        String mediaFileUrl = mediaPicker.pickMediaFileURL(mediaFiles);
        if (mediaFileUrl == null && mediaFiles.getLength() > 0) {
            return ERROR_NO_SUPPORTED_MEDIA;
        }
        model = new VASTModel(document, mediaFileUrl);
        MLog.d(TAG, "process mediaFileUrl=" + mediaFileUrl);
        return ERROR_NONE;
    }
}
