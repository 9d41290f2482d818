/*
 * Finds, among SSDP results, the control URL of a service whose type contains
 * WANCommonInterfaceConfig on the device at the gateway address, and builds minimal SOAP request
 * bodies. findControlUrl walks the responses in order. For each one, resolveControlUrl checks the
 * host, checks the document text, extracts the path with parseControlUrl and resolves it against
 * the location. UpnpCommandResult holds a sent command, its response and a timestamp for JSON
 * export.
 */
package com.garnolix.androidsdk.helpers;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpnpHelper
{
    /**
     * The body is a single empty action element in the deviceType namespace; for example, action
     * GetStatus with deviceType urn:x gives <u:GetStatus xmlns:u="urn:x"></u:GetStatus>. Both
     * values are inserted as given, without escaping.
     */
    public static String buildSoapRequest(String deviceType, String action)
    {
        String soapRequest = "<?xml version=\"1.0\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body>" +
                "<u:"+action+" xmlns:u=\""+deviceType+"\">" +
                "</u:"+action+">" +
                "</s:Body>" +
                "</s:Envelope>";

        return soapRequest;
    }

    /**
     * Returns the trimmed controlURL text for the first service element whose serviceType text
     * contains WANCommonInterfaceConfig. It returns null when no service matches or parsing fails.
     */
    public static String parseControlUrl(String xml)
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns local names, so prefixed elements still
            // match.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput( new StringReader ( xml ) );
            int eventType = xpp.getEventType();

            // Names of open elements, so a text event can be tied to the element that encloses it.
            Stack<String> nodeStack = new Stack<>();

            boolean inServiceNode = false;
            String serviceUrl = null;
            boolean hasWanConfigService = false;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // getName is null for text events, which is why the TEXT case reads the stack
                // instead.
                String nodeName = xpp.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if(nodeName.equalsIgnoreCase("service"))
                        {
                            inServiceNode = true;
                        }
                        nodeStack.push(nodeName);
                        break;
                    case XmlPullParser.END_TAG:
                        // A service's findings are checked when it closes. Both must be present;
                        // otherwise they are reset so the next service starts empty.
                        if (inServiceNode && nodeName.equalsIgnoreCase("service"))
                        {
                            inServiceNode = false;
                            if (hasWanConfigService && serviceUrl != null)
                            {
                                return serviceUrl;
                            }
                            serviceUrl = null;
                            hasWanConfigService = false;
                        }
                        nodeStack.pop();
                        break;
                    case XmlPullParser.TEXT:
                        if(nodeStack.peek() != null && nodeStack.peek().equalsIgnoreCase("serviceType") && inServiceNode && xpp.getText().contains("WANCommonInterfaceConfig"))
                        {
                            // We're in the serviceType-node and its content is WANCommonInterfaceConfig
                            hasWanConfigService = true;
                        }
                        else if(nodeStack.peek() != null && nodeStack.peek().equalsIgnoreCase("controlURL"))
                        {
                            // The latest controlURL text seen before the service closes is the one
                            // returned.
                            serviceUrl = xpp.getText().trim();
                        }
                        break;
                }
                eventType = xpp.next();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first non-null result in list order; a null gateway or null list gives null.
     */
    public static String findControlUrl(List<SsdpScanner.SsdpResponse> ssdpResponses, String gatewayString)
    {
        String result = null;

        if(gatewayString == null)
        {
            return null;
        }

        if (ssdpResponses != null)
        {
            for (SsdpScanner.SsdpResponse response : ssdpResponses)
            {
                result = resolveControlUrl(response, gatewayString);
                if (result != null)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns an absolute URL only when the location host equals gatewayString (ignoring case), a
     * document was fetched, and that document names the service; otherwise it returns null.
     */
    public static String resolveControlUrl(SsdpScanner.SsdpResponse response, String gatewayString)
    {
        if(gatewayString == null)
        {
            return null;
        }

        URL locationUrl;
        try
        {
            locationUrl = new URL(response.location);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }

        // Is the SSDP responding device using our gateway?
        if (!locationUrl.getHost().equalsIgnoreCase(gatewayString))
        {
            // No -> discard
            return null;
        }

        String xml = response.xml;
        if(xml == null)
        {
            return null;
        }

        // Does the device XML contain "WANCommonInterfaceConfig"
        if (xml.contains("WANCommonInterfaceConfig"))
        {
            String controlUrlPath = parseControlUrl(response.xml);
            if (controlUrlPath != null)
            {
                // The control URL is resolved against the location, as a browser resolves a link:
                // a relative path, a location without a port and an absolute URL all work.
                try
                {
                    return new URL(locationUrl, controlUrlPath).toString();
                }
                catch (MalformedURLException e)
                {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * toJson writes the three fields under prefixed keys. If a put fails, it returns whatever was
     * added before the failure.
     */
    public static class UpnpCommandResult
    {
        public String command;
        public String response;
        public long timestamp;

        public UpnpCommandResult(String command, String response, long timestamp)
        {
            this.command = command;
            this.response = response;
            this.timestamp = timestamp;
        }

        public JSONObject toJson()
        {
            JSONObject result = new JSONObject();
            try
            {
                result.put("upnp-command-result-command", command);
                result.put("upnp-command-result-response", response);
                result.put("upnp-command-result-timestamp", timestamp);
            }
            catch (JSONException e)
            {
            }
            return result;
        }
    }
}
