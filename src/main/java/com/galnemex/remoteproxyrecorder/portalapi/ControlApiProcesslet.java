/*
 * Serves a WebSocket control API through which a client drives the proxy recorder. Each text frame
 * carries a JSON request whose action selects one handler, while binary frames and unknown actions
 * are rejected with an exception. Every handler builds a JsonApiResponse tagged with its action
 * name, reads or changes state in the shared ServerContext and ProxyRecorderContext, and puts the
 * result on a deque instead of writing to the socket. A separate loop in execute drains that deque
 * and sends each object as a text frame, so replies leave in the order they were queued. onOpen
 * must run before anything else, because it resolves the contexts and the log that every handler
 * uses and registers a recording listener built on the same deque, which onClose deregisters.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.proxyrecorder.main.ProxyRecorderClientCertificate;
import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.proxyrecorder.recording.RecordedWebSocketFrame;
import com.galnemex.proxyrecorder.search.SearchTextInRecording;
import com.galnemex.proxyrecorder.search.SearchTextInRecordingResult;
import com.galnemex.remoteproxyrecorder.main.ServerContext;
import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.logging.CircularMemoryLogAdapter;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Handlers never return data to their caller. Each one ends by putting JSON on
 * apiResponseOutputQueue. On error paths, generic error text is set on the same response object
 * before it is queued.
 */
@SuppressWarnings("Duplicates")
public class ControlApiProcesslet implements HTTPdWebSocketProcessletInterface {
    /**
     * Taken from the daemon context in onOpen and null until then, so the handlers that log depend
     * on onOpen having run.
     */
    private HTTPdLogAdapterInterface log = null;
    /**
     * Resolved in onOpen from the map the daemon context provides. It holds the proxy
     * authentication, the shared proxy token, the URL filter and the memory logs that the handlers
     * read and change.
     */
    private ServerContext serverContext = null;
    /**
     * Copy of what serverContext returned in onOpen. Some handlers use this field, while others
     * call serverContext.getProxyRecorderContext() again.
     */
    private ProxyRecorderContext proxyRecorderContext = null;
    /**
     * Kept in a field so onClose can deregister exactly the instance that onOpen registered.
     */
    private ControlApiProcessletRecordingListener recordingListener = null; // registered on session opened and deregistered on session closed
    /**
     * Handlers add with putFirst and execute removes with takeLast, so the oldest entry is sent
     * first (FIFO). The deque is built without a capacity, so putFirst does not wait for space.
     * The same deque is handed to the recording listener.
     */
    private volatile LinkedBlockingDeque<JsonObject> apiResponseOutputQueue = new LinkedBlockingDeque<JsonObject>();


    @Override
    public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        // The log and contexts are set before the listener is created, because the listener is
        // built from serverContext and the queue. Registration comes last, once both exist.
        this.log = httpdContext.getLogAdapter();

        // Looked up by the key "ServerContext" and cast; the recorder context is then taken from
        // it.
        this.serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
        this.proxyRecorderContext = this.serverContext.getProxyRecorderContext();
        // A new listener is made on each onOpen and receives this session's queue, so whatever it
        // queues leaves through the same execute loop as the API replies.
        this.recordingListener = new ControlApiProcessletRecordingListener(this.serverContext, this.apiResponseOutputQueue);
        this.proxyRecorderContext.registerRecordingListener(this.recordingListener);
    }


    /**
     * Parses one incoming frame and runs the matching handler on the calling thread. The handler
     * only queues its reply, so this method returns before the reply is written to the socket.
     */
    @Override
    public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        String action;
        JsonObject inputObject;

        // Only text and binary frames are handled; any other opcode is ignored without a reply.
        switch (receivedFrame.getOpcode()) {
        case Frame.OPCODE_TEXT:
            // A helper is built for each frame. The input object is parsed first, the action name
            // is read after it, and the same parsed object is passed unchanged to the chosen
            // handler.
            final WebSocketProcessletLib webSocketProcessletLib = new WebSocketProcessletLib(receivedFrame, httpdContext, this.getClass().getSimpleName());
            inputObject = webSocketProcessletLib.parseInputObject(webSocketContext);
            action = webSocketProcessletLib.getAction();

            // The action is logged at info level before dispatch, so unsupported actions are
            // logged too.
            this.log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO, "WebSocket API action = " + action);

            // Action names are matched exactly and case-sensitively by the string switch. Each
            // case delegates to the private handler of the same name, which reads its own keys
            // from inputObject.
            switch (action) {
            case "setClientCertificates":
                this.setClientCertificates(inputObject);
                break;

            case "getAllClientCertificatesInfo":
                this.getAllClientCertificatesInfo(inputObject);
                break;

            case "setProxyAuthentication":
                this.setProxyAuthentication(inputObject);
                break;

            case "getProxyAuthentication":
                this.getProxyAuthentication(inputObject);
                break;

            case "getServerMemoryLogs":
                this.getServerMemoryLogs(inputObject);
                break;

            case "setServerLogLevels":
                this.setServerLogLevels(inputObject);
                break;

            case "clearServerMemoryLogs":
                this.clearServerMemoryLogs(inputObject);
                break;

            case "getRecorderState":
                this.getRecorderState(inputObject);
                break;

            case "getRecordedSession":
                this.getRecordedSession(inputObject);
                break;

            case "getRecordedElement":
                this.getRecordedElement(inputObject);
                break;

            case "getRecordedWebSocketFrameList":
                this.getRecordedWebSocketFrameList(inputObject);
                break;

            case "startRecording":
                this.startRecording(inputObject);
                break;

            case "stopRecording":
                this.stopRecording(inputObject);
                break;

            case "clearRecording":
                this.clearRecording(inputObject);
                break;

            case "setHostsRecordingFilter":
                this.setHostsRecordingFilter(inputObject);
                break;

            case "insertPageBreak":
                this.insertPageBreak(inputObject);
                break;

            case "modifyPageBreak":
                this.modifyPageBreak(inputObject);
                break;

            case "deletePageBreak":
                this.deletePageBreak(inputObject);
                break;

            case "getUrlFilterQuickSettingMainUrls":
                this.getUrlFilterQuickSettingMainUrls(inputObject);
                break;

            case "setUrlFilter":
                this.setUrlFilter(inputObject);
                break;

            case "deleteUrl":
                this.deleteUrl(inputObject);
                break;

            case "searchInRecording":
                this.searchInRecording(inputObject);
                break;

            case "setSharedProxyAuthToken":
                this.setSharedProxyAuthToken(inputObject);
                break;

            case "getSharedProxyAuthToken":
                this.getSharedProxyAuthToken(inputObject);
                break;

            case "clearSharedProxyAuthToken":
                this.clearSharedProxyAuthToken(inputObject);
                break;

            default:
                // An unknown action queues no reply; the exception goes to the caller of
                // processReceivedFrame instead.
                throw new HTTPdWebSocketUnsupportedDataException("Unsupported action received: " + action);
            }
            // Without this break, control would fall into the binary case and throw even after a
            // handler had succeeded.
            break;

        case Frame.OPCODE_BINARY:
            // Binary frames are refused with an exception rather than ignored, so the caller of
            // processReceivedFrame sees the rejection.
            throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
        }
    }


    /**
     * Acts as the session's sending loop. takeLast blocks until a reply is queued; the object is
     * then serialized and written as one text frame.
     */
    @Override
    public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
        // The interrupt flag is checked only between sends. An interrupt while blocked in takeLast
        // comes out of execute as an InterruptedException.
        while (!Thread.currentThread().isInterrupted()) {
            final JsonObject jsonObject = this.apiResponseOutputQueue.takeLast();
            // toString on a minimal-json object yields compact JSON text. A failed send throws
            // IOException and ends the loop.
            webSocketContext.sendTextFrame(jsonObject.toString());
        }
    }


    @Override
    public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        // Removes the listener added in onOpen. Replies that execute has not yet sent remain in
        // the deque.
        this.proxyRecorderContext.deregisterRecordingListener(this.recordingListener);
    }


    /**
     * Replaces the whole client certificate list with the entries in "clientCertificatesArray".
     * The list is emptied first, so if one entry fails to load or to be added, the list keeps only
     * the entries added before it. The error reply is then queued at once and the method ends.
     */
    private void setClientCertificates(JsonObject inputObject) throws InterruptedException {
        long remoteCertificateId;
        String certFileType;
        String originalCertFileName;
        String certDescription;
        String certFileDataB64;
        String certPassword;
        String applyForHost;
        int applyForPort;
        byte[] certFileData;


        // One response object is shared by the whole loop, so error text set for one entry stays
        // on the reply that is queued at the end.
        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "setClientCertificates");

        // remove all certificates from the list
        this.serverContext.getProxyRecorderContext().getProxyRecorderClientCertificateList().removeAllClientCertificates();

        // add the client certificates to the list
        final JsonArray clientCertificatesArray = inputObject.get("clientCertificatesArray").asArray();
        // Each element is read with asObject; a value that is not a JSON object throws from here.
        // Nothing around the loop catches that, so no reply is queued in that case.
        for (JsonValue jsonValue : clientCertificatesArray) {
            final JsonObject clientCertificateObject = jsonValue.asObject();
            // Missing keys fall back to defaults: -1 for the id and the port, and empty strings
            // for the texts. These defaults are passed on unchanged.
            remoteCertificateId = clientCertificateObject.getLong("certificateId", -1);
            certFileType = clientCertificateObject.getString("certFileType", "");
            originalCertFileName = clientCertificateObject.getString("originalCertFileName", "");
            certDescription = clientCertificateObject.getString("certDescription", "");
            certFileDataB64 = clientCertificateObject.getString("certFileDataB64", "");
            certPassword = clientCertificateObject.getString("certPassword", "");
            applyForHost = clientCertificateObject.getString("applyForHost", "");
            applyForPort = clientCertificateObject.getInt("applyForPort", -1);

            // An empty string decodes to an empty array. Malformed Base64 makes Base64.Decoder
            // throw IllegalArgumentException, which this method does not catch.
            certFileData = Base64.getDecoder().decode(certFileDataB64);

            // load and verify certificate
            switch (certFileType) {
            // The type must equal "PKCS#12" exactly; any other spelling goes to the default
            // branch.
            case "PKCS#12":
                LoadPKCS12Certificate loadPKCS12Certificate = null;
                try {
                    loadPKCS12Certificate = new LoadPKCS12Certificate(certFileData, certPassword);
                    // A keystore without a private key cannot authenticate a TLS client, so it is
                    // rejected. The error reply is queued and the remaining entries are not
                    // processed.
                    if (loadPKCS12Certificate.containsPrivateKey() == false) {
                        jsonApiResponse.setGenericErrorText("Failed to load PKCS#12 certificate, remote certificate Id = " + remoteCertificateId + ": certificate contains no private key");
                        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
                        return;
                    }
                } catch (Exception ex) {
                    jsonApiResponse.setGenericErrorText("Failed to load PKCS#12 certificate, remote certificate Id = " + remoteCertificateId + ": " + ex);
                    this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                try {
                    // Each loaded keystore is stored together with the client's id, file name,
                    // description and the host and port it applies to.
                    this.serverContext.getProxyRecorderContext().getProxyRecorderClientCertificateList().addClientCertificate(true, loadPKCS12Certificate, remoteCertificateId, originalCertFileName, certDescription, applyForHost, applyForPort);
                } catch (Exception ex) {
                    jsonApiResponse.setGenericErrorText("Failed to set PKCS#12 certificate, remote certificate Id = " + remoteCertificateId + ": " + ex);
                    this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                break;

           // An unsupported type sets error text but, unlike the load failures, does not return.
           // The loop continues with later entries, and the final reply carries the error text.
           default:
                jsonApiResponse.setGenericErrorText("Unsupported or invalid 'client certificate type', remote certificate Id = " + remoteCertificateId + " : certFileType = " + certFileType);
            }
        }

        // Reached after all entries have been processed; one reply is queued for the whole
        // request.
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Lists every stored certificate as a JSON object. When "includeCertDumps" is true, each
     * object also gets the keystore dump lines. The first dump that throws ends the method with an
     * error reply, and that reply has no certificate array.
     */
    private void getAllClientCertificatesInfo(JsonObject inputObject) throws InterruptedException {
        final boolean includeCertDumps = inputObject.getBoolean("includeCertDumps", false);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getAllClientCertificatesInfo");

        final JsonArray clientCertificatesArray = new JsonArray();
        for (ProxyRecorderClientCertificate proxyRecorderClientCertificate : this.serverContext.getProxyRecorderContext().getProxyRecorderClientCertificateList().getAllClientCertificates()) {
            final JsonObject o = new JsonObject();
            o.add("certId", proxyRecorderClientCertificate.getCertId());
            o.add("remoteCertId", proxyRecorderClientCertificate.getRemoteCertId());
            o.add("isActive", proxyRecorderClientCertificate.isActive());
            o.add("originalFileName", proxyRecorderClientCertificate.getOriginalFileName());
            o.add("description", proxyRecorderClientCertificate.getDescription());
            o.add("applyForHost", proxyRecorderClientCertificate.getApplyForHost());
            o.add("applyForPort", proxyRecorderClientCertificate.getApplyForPort());

            // Dumps are off by default, so a bare request returns only the descriptive fields of
            // each certificate.
            if (includeCertDumps == true) {
                final JsonArray certDumpLinesArray = new JsonArray();
                try {
                    for (String certDumpLine : proxyRecorderClientCertificate.getLoadPKCS12Certificate().getKeyStoreDump()) {
                        certDumpLinesArray.add(certDumpLine);
                    }
                } catch (Exception ex) {
                    jsonApiResponse.setGenericErrorText("Failed to get dump of remote certificate Id = " + proxyRecorderClientCertificate.getRemoteCertId() + ": " + ex);
                    this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
                    return;
                }
                o.add("certDumpLinesArray", certDumpLinesArray);
            }
            clientCertificatesArray.add(o);
        }
        // Added only after every certificate has been processed, so a failed dump never yields a
        // partial array.
        jsonApiResponse.addPayload("clientCertificatesArray", clientCertificatesArray);

        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Missing keys become empty strings and are stored as they are. The reply carries only the
     * action name and does not echo the stored values.
     */
    private void setProxyAuthentication(JsonObject inputObject) throws InterruptedException {
        final String authUsername = inputObject.getString("authUsername", "");
        final String authPassword = inputObject.getString("authPassword", "");

        this.serverContext.setProxyServerAuthentication(authUsername, authPassword);

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "setProxyAuthentication");
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * The stored username and password are always in the reply. Shared-proxy details are added
     * only when "includeIsSharedProxyInfo" is true.
     */
    private void getProxyAuthentication(JsonObject inputObject) throws InterruptedException {
        final boolean includeIsSharedProxyInfo = inputObject.getBoolean("includeIsSharedProxyInfo", false);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getProxyAuthentication");
        jsonApiResponse.addPayload("authUsername", this.serverContext.getProxyServerAuthenticationUsername());
        jsonApiResponse.addPayload("authPassword", this.serverContext.getProxyServerAuthenticationPassword());

        if (includeIsSharedProxyInfo == true) {
            // Counts as shared only when the server flag is set and the token is non-empty. For
            // example, a flag of true with token "" gives false, and then neither the port nor the
            // token is added. Because of short-circuit evaluation, the token is only read when the
            // flag is true.
            final boolean isSharedProxy = (this.serverContext.isSharedProxy() == true) && (this.serverContext.getSharedProxyAuthToken().length() > 0);
            jsonApiResponse.addPayload("isSharedProxy", isSharedProxy);

            if (isSharedProxy == true) {
                jsonApiResponse.addPayload("controlServerApiPort", this.serverContext.getControlServerHttpsPort());
                jsonApiResponse.addPayload("sharedProxyAuthToken", this.serverContext.getSharedProxyAuthToken());
            }
        }

        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * Reply with both memory logs and their current levels, with no change made.
     */
    private void getServerMemoryLogs(JsonObject inputObject) throws InterruptedException {
        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getServerMemoryLogs");
        this.addServerMemoryLogsPayload(jsonApiResponse);
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Adds two objects, controlServerLog and proxyServerLog. Each holds its log's current level as
     * a string and every line that in-memory log returns. The two logs use different adapter
     * types, so each level is converted by its own interface's logLevelToString.
     */
    private void addServerMemoryLogsPayload(JsonApiResponse jsonApiResponse) {
        final HTTPdCircularMemoryLogAdapter controlServerMemoryLog = this.serverContext.getControlCircularMemoryLog();
        final CircularMemoryLogAdapter proxyServerMemoryLog = this.serverContext.getProxyServerCircularMemoryLog();

        final JsonObject controlServerLogObject = new JsonObject();
        controlServerLogObject.add("logLevel", HTTPdLogAdapterInterface.logLevelToString(controlServerMemoryLog.getLogLevel()));
        final JsonArray controlServerLogLinesArray = new JsonArray();
        // Lines are copied in the order getLog returns them.
        for (String logLine : controlServerMemoryLog.getLog()) {
            controlServerLogLinesArray.add(logLine);
        }
        controlServerLogObject.add("logLinesArray", controlServerLogLinesArray);
        jsonApiResponse.addPayload("controlServerLog", controlServerLogObject);

        final JsonObject proxyServerLogObject = new JsonObject();
        proxyServerLogObject.add("logLevel", LogAdapterInterface.logLevelToString(proxyServerMemoryLog.getLogLevel()));
        final JsonArray proxyServerLogLinesArray = new JsonArray();
        for (String logLine : proxyServerMemoryLog.getLog()) {
            proxyServerLogLinesArray.add(logLine);
        }
        proxyServerLogObject.add("logLinesArray", proxyServerLogLinesArray);
        jsonApiResponse.addPayload("proxyServerLog", proxyServerLogObject);
    }

    /**
     * Clears both memory logs and writes a warn-level marker into each, so the cleared log records
     * that it was cleared. The payload is read only after both clears.
     */
    private void clearServerMemoryLogs(JsonObject inputObject) throws InterruptedException {
        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "clearServerMemoryLogs");

        final HTTPdCircularMemoryLogAdapter controlServerMemoryLog = this.serverContext.getControlCircularMemoryLog();
        controlServerMemoryLog.clearLog();
        controlServerMemoryLog.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "[memory log cleared]");

        final CircularMemoryLogAdapter proxyServerMemoryLog = this.serverContext.getProxyServerCircularMemoryLog();
        proxyServerMemoryLog.clearLog();
        proxyServerMemoryLog.message(LogAdapterInterface.LOG_LEVEL_WARN, "[memory log cleared]");

        this.addServerMemoryLogsPayload(jsonApiResponse);
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * A missing or empty level leaves that log unchanged. The levels are checked one log at a
     * time, so a valid control level is applied before an invalid proxy level is rejected. For
     * example, {"controlServerLogLevel":"DEBUG","proxyServerLogLevel":"debug"} changes the control
     * log, then replies with an error and no log payload.
     */
    private void setServerLogLevels(JsonObject inputObject) throws InterruptedException {
        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "setServerLogLevels");

        // log level strings are case-sensitive
        final HashSet<String> SUPPORTED_LOG_LEVEL_SET = new HashSet<String>(Arrays.asList(new String[] {"DEBUG", "INFO", "WARN", "ERROR"}));

        String controlServerLogLevel = inputObject.getString("controlServerLogLevel", "");
        if (controlServerLogLevel.length() > 0) {
            // check valid log level string
            if (SUPPORTED_LOG_LEVEL_SET.contains(controlServerLogLevel) == false) {
                jsonApiResponse.setGenericErrorText("Unsupported input value for controlServerLogLevel: '" + controlServerLogLevel + "'");
                this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
            // The new level is set on the control server log, and a warn-level marker naming that
            // level is written after the change.
            this.serverContext.getControlServerLog().setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(controlServerLogLevel));
            this.serverContext.getControlServerLog().message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "[log level set to " + controlServerLogLevel + "]");
        }

        String proxyServerLogLevel = inputObject.getString("proxyServerLogLevel", "");
        if (proxyServerLogLevel.length() > 0) {
            // check valid log level string
            if (SUPPORTED_LOG_LEVEL_SET.contains(proxyServerLogLevel) == false) {
                jsonApiResponse.setGenericErrorText("Unsupported input value for proxyServerLogLevel: '" + proxyServerLogLevel + "'");
                this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
                return;
            }
            // The proxy server log is handled the same way, through the proxy log interface's own
            // conversion and level constants.
            this.serverContext.getProxyServerLog().setLogLevel(LogAdapterInterface.stringToLogLevel(proxyServerLogLevel));
            this.serverContext.getProxyServerLog().message(LogAdapterInterface.LOG_LEVEL_WARN, "[log level set to " + proxyServerLogLevel + "]");
        }

        // Reached only when no given level was rejected; the reply shows both logs after the
        // changes.
        this.addServerMemoryLogsPayload(jsonApiResponse);
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * Reply with the current state summary, with no change made.
     */
    private void getRecorderState(JsonObject inputObject) throws InterruptedException {
        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getRecorderState");
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Builds a snapshot of the recording flag, host filter, element count and URL filter at the
     * moment of the call. The handlers that change state call it after their change, so the reply
     * reports the new state. Being static, it needs only the two contexts passed in.
     */
    public static JsonObject getRecorderStateObject(ServerContext serverContext, ProxyRecorderContext proxyRecorderContext) {
        final JsonObject o = new JsonObject();
        o.add("isRecording", proxyRecorderContext.isRecording());
        o.add("recordHostFilter", proxyRecorderContext.getRecordHostWildcardFilter().getHostFilter());
        o.add("numRecordedElements", proxyRecorderContext.getRecordedSession().getNumElements());
        o.add("urlFilter", serverContext.getUrlWildcardFilter().getUrlFilter());
        return o;
    }


    /**
     * The three flags default to false, so a bare request returns the session without request
     * bodies, response bodies or WebSocket frames. The recorder state is added after the session.
     */
    private void getRecordedSession(JsonObject inputObject) throws InterruptedException {
        final boolean includeUrlRequestContentData = inputObject.getBoolean("includeUrlRequestContentData", false);
        final boolean includeUrlResponseContentData = inputObject.getBoolean("includeUrlResponseContentData", false);
        final boolean includeUrlWebSocketFrames = inputObject.getBoolean("includeUrlWebSocketFrames", false);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getRecordedSession");
        jsonApiResponse.addPayload("recordedSession", this.proxyRecorderContext.getRecordedSession().toJsonObject(includeUrlRequestContentData, includeUrlResponseContentData, includeUrlWebSocketFrames));
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Looks up one element by "elementId". "elementIndex" is only echoed back and plays no part in
     * the lookup. An id that is not found gives "Invalid element id".
     */
    private void getRecordedElement(JsonObject inputObject) throws InterruptedException {
        // A missing id falls back to -1 and is looked up like any other id.
        final long elementId = inputObject.getLong("elementId", -1);
        final int elementIndex = inputObject.getInt("elementIndex", -1);
        

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getRecordedElement");
        jsonApiResponse.addPayload("elementIndex", elementIndex);

        // Set only when an element with the id exists. Each branch below adds the payload and
        // breaks, so at most one element is serialized.
        boolean elementFound = false;

        // The current URL filter decides which URL neighbours count as previous and next; URLs it
        // filters out are skipped.
        final URLsWildcardFilter urlWildcardFilter = this.serverContext.getUrlWildcardFilter();

        final List<AbstractRecordedElement> elementList = this.proxyRecorderContext.getRecordedSession().getElementList();
        for (int x=0; x<elementList.size(); ++x) {
            final AbstractRecordedElement recordedElement = elementList.get(x);
            if (recordedElement.getElementId() != elementId) {
                continue;
            }

            elementFound = true;

            if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                long previousUrlElementId = -1;
                long nextUrlElementId = -1;

                // Walks backwards to the nearest URL element that matches the filter, passing over
                // page breaks and non-matching URLs, and keeps -1 when there is none. For example,
                // with [URL 1, URL 2 filtered out, URL 3], asking for 3 gives previous 1 and next
                // -1.
                for (int y=x-1; y>=0; --y) {
                    final AbstractRecordedElement previousElement = elementList.get(y);
                    if (previousElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                        if (urlWildcardFilter.matchFilter((RecordedUrlElement) previousElement) == true) {
                            previousUrlElementId = previousElement.getElementId();
                            break;
                        }
                    }
                }
                // Same search going forwards from the element after the match.
                for (int z=x+1; z<elementList.size(); ++z) {
                    final AbstractRecordedElement nextElement = elementList.get(z);
                    if (nextElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                        if (urlWildcardFilter.matchFilter((RecordedUrlElement) nextElement) == true) {
                            nextUrlElementId = nextElement.getElementId();
                            break;
                        }
                    }
                }

                final RecordedUrlElement urlElement = (RecordedUrlElement) recordedElement;
                // Serialized without request content, response content or frames. The content is
                // added below under its own keys, together with its sizes and Base64 text.
                final JsonObject o = urlElement.toJsonObject(false, false, false);
                o.add("previousUrlElementId", previousUrlElementId);
                o.add("nextUrlElementId", nextUrlElementId);

                // A null mime type or charset is sent as an empty string, so these request keys
                // are always present.
                String requestContentMimeType = urlElement.getHttpRequestHeader().getContentTypeMimeType();
                if (requestContentMimeType == null) {
                    requestContentMimeType = "";
                }
                o.add("requestContentMimeType", requestContentMimeType);

                String requestContentCharset = urlElement.getHttpRequestHeader().getContentTypeCharset();
                if (requestContentCharset == null) {
                    requestContentCharset = "";
                }
                o.add("requestContentCharset", requestContentCharset);

                // Request content is sent only when it exists, at least one byte was transmitted,
                // the transmission has finished, and it is not marked too large. Otherwise the
                // size and Base64 keys are absent.
                if ((urlElement.getHttpRequestContent() != null) &&
                                (urlElement.getHttpRequestContent().getNumTransmittedBytes() > 0) &&
                                (urlElement.getHttpRequestContent().isTransmitInProgress() == false) &&
                                (urlElement.getHttpRequestContent().isRecordedContentTooLarge() == false)) {

                    try {
                        final byte[] requestContent = urlElement.getHttpRequestContent().getContent();
                        // Two sizes are reported: the raw length kept by the recorded content, and
                        // the length of the array that getContent returned. The 90ASCII flag is
                        // the result of Utils.is90HumanReadableASCII on those bytes.
                        o.add("rawRequestContentSize", urlElement.getHttpRequestContent().getRawRequestContentLength());
                        o.add("requestContentSize", requestContent.length);
                        o.add("requestContentB64", Base64.getEncoder().encodeToString(requestContent));
                        o.add("requestContentIs90ASCII", Utils.is90HumanReadableASCII(requestContent));
                    } catch (Exception ex) {
                        // A failure here keeps the element payload and sets the error text; the
                        // fields that follow are still filled.
                        jsonApiResponse.setGenericErrorText("HTTP request content too large or invalid: " + ex);
                    }
                }

                // The response header is checked for null here; when it is absent, the response
                // mime type and charset keys are left out.
                if (urlElement.getHttpResponseHeader() != null) {
                    String responseContentMimeType = urlElement.getHttpResponseHeader().getContentTypeMimeType();
                    if (responseContentMimeType == null) {
                        responseContentMimeType = "";
                    }
                    o.add("responseContentMimeType", responseContentMimeType);

                    String responseContentCharset = urlElement.getHttpResponseHeader().getContentTypeCharset();
                    if (responseContentCharset == null) {
                        responseContentCharset = "";
                    }
                    o.add("responseContentCharset", responseContentCharset);
                }

                // Response content follows the same four conditions as request content.
                if ((urlElement.getHttpResponseContent() != null) &&
                        (urlElement.getHttpResponseContent().getNumTransmittedBytes() > 0) &&
                        (urlElement.getHttpResponseContent().isTransmitInProgress() == false) &&
                        (urlElement.getHttpResponseContent().isRecordedContentTooLarge() == false)) {

                    try {
                        final byte[] responseContent = urlElement.getHttpResponseContent().getContent();
                        o.add("rawResponseContentSize", urlElement.getHttpResponseContent().getRawResponseContentLength());
                        o.add("responseContentSize", responseContent.length);
                        o.add("responseContentB64", Base64.getEncoder().encodeToString(responseContent));
                        o.add("responseContentIs90ASCII", Utils.is90HumanReadableASCII(responseContent));
                    } catch (Exception ex) {
                        // As for the request, a failure only sets error text; the page break data
                        // below is still added.
                        jsonApiResponse.setGenericErrorText("HTTP response content too large or invalid: " + ex);
                    }
                }

                // find the page break before the URL element
                RecordedPageBreakElement urlPageBreakElement = null;
                // Finds the nearest page break before the URL regardless of the URL filter. That
                // page break is the page the URL sits on.
                for (int y=x-1; y>=0; --y) {
                    final AbstractRecordedElement previousElement = elementList.get(y);
                    if (previousElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK) {
                        urlPageBreakElement = (RecordedPageBreakElement) previousElement;
                        break;
                    }
                }
                o.add("hasUrlPageBreakElement", (urlPageBreakElement != null));
                if (urlPageBreakElement != null) {
                    o.add("urlPageBreakElement", urlPageBreakElement.toJsonObject());

                    // Page numbers are 1-based positions among the page breaks. For [PB 1, URL 2,
                    // PB 5, URL 6], URL 6 finds PB 5, the second page break, so urlPageBreakNumber
                    // is 2.
                    int pageNumber = 0;
                    for (AbstractRecordedElement e : elementList) {
                        if (e.getElementType() != AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK) {
                            continue;
                        }
                        ++pageNumber;

                        if (urlPageBreakElement.getElementId() == e.getElementId()) {
                            break;
                        }
                    }
                    o.add("urlPageBreakNumber", pageNumber);
                }

                jsonApiResponse.addPayload("recordedElement", o);
                // Ends the element search once the match has been serialized.
                break;
            } else {
                final JsonObject o = recordedElement.toJsonObject();
                
                // For a page break, the neighbour ids are the nearest page breaks before and after
                // it, whatever the URL filter; -1 means there is none. Other element types, neither
                // page break nor URL, are returned as serialized with no extra fields.
                if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK) {
                    long previousPageBreakElementId = -1;
                    long nextPageBreakElementId = -1;

                    // elements before
                    for (int y=x-1; y>=0; --y) {
                        final AbstractRecordedElement previousElement = elementList.get(y);
                        if (previousElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK) {
                            previousPageBreakElementId = previousElement.getElementId();
                            break;
                        }
                    }

                    // elements after
                    for (int z=x+1; z<elementList.size(); ++z) {
                        final AbstractRecordedElement nextElement = elementList.get(z);
                        if (nextElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK) {
                            nextPageBreakElementId = nextElement.getElementId();
                            break;
                        }
                    }

                    o.add("previousPageBreakElementId", previousPageBreakElementId);
                    o.add("nextPageBreakElementId", nextPageBreakElementId);

                    // Same 1-based count, this time ending at the requested page break itself. In
                    // [PB 1, URL 2, PB 5], page break 5 gives pageNumber 2, previous 1 and next
                    // -1.
                    int pageNumber = 0;
                    for (AbstractRecordedElement e : elementList) {
                        if (e.getElementType() != AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK) {
                            continue;
                        }
                        ++pageNumber;

                        if (recordedElement.getElementId() == e.getElementId()) {
                            break;
                        }
                    }
                    o.add("pageNumber", pageNumber);
                }

                jsonApiResponse.addPayload("recordedElement", o);
                break;
            }
        }

        // An unknown id still produces a reply, carrying the echoed elementIndex and the error
        // text but no recordedElement.
        if (elementFound == false) {
            jsonApiResponse.setGenericErrorText("Invalid element id");
        }

        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * Returns the frames recorded for one URL element in list order. Each frame has its timestamp,
     * direction flag, opcode, FIN bit and Base64 payload. The connect timestamp comes from the
     * element's recorded WebSocket client context.
     */
    private void getRecordedWebSocketFrameList(JsonObject inputObject) throws InterruptedException {
        final long elementId = inputObject.getLong("elementId", -1);

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getRecordedWebSocketFrameList");

        boolean elementFound = false;

        for (AbstractRecordedElement recordedElement : this.proxyRecorderContext.getRecordedSession().getElementList()) {
            if (recordedElement.getElementId() != elementId) {
                continue;
            }

            elementFound = true;

            // The matched element is cast to a URL element and its recorded WebSocket context is
            // read directly.
            final RecordedUrlElement urlElement = (RecordedUrlElement) recordedElement;
            jsonApiResponse.addPayload("websocketConnectTimestamp", urlElement.getRecordedWebSocketClientContext().getCreateTimestamp());

            final JsonArray recordedWebSocketFrameArray = new JsonArray();

            for (RecordedWebSocketFrame recordedWebSocketFrame : urlElement.getRecordedWebSocketFrameList()) {
                final JsonObject o = new JsonObject();

                o.add("transmitTimestamp", recordedWebSocketFrame.getTransmitTimestamp());
                o.add("send", recordedWebSocketFrame.isSend());
                o.add("opcode", recordedWebSocketFrame.getWebSocketFrame().getOpcode());
                o.add("isFin", recordedWebSocketFrame.getWebSocketFrame().isFin());
                // Payload bytes are Base64-encoded so binary frames survive the JSON text reply.
                o.add("payloadB64", Base64.getEncoder().encodeToString(recordedWebSocketFrame.getWebSocketFrame().getPayload()));

                recordedWebSocketFrameArray.add(o);
            }

            jsonApiResponse.addPayload("recordedWebSocketFrameArray", recordedWebSocketFrameArray);

            // Only the first element with the id is used; an unknown id falls through to the error
            // text.
            break;
        }

        if (elementFound == false) {
            jsonApiResponse.setGenericErrorText("Invalid element id");
        }

        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void startRecording(JsonObject inputObject) throws InterruptedException {
        // A non-empty session, such as after stopRecording without clearRecording, gets no extra
        // start page.
        if (this.proxyRecorderContext.getRecordedSession().getNumElements() == 0) {
            // a page element must be the first element of the recording, so we create
            // a page if it is not already created
            this.proxyRecorderContext.addRecordedPageBreak("Start Page", 0);
        }

        // The start page, if needed, is added before recording is switched on.
        this.proxyRecorderContext.setRecordingState(true);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "startRecording");
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void stopRecording(JsonObject inputObject) throws InterruptedException {
        // Only the flag is changed; recorded elements stay in place, and the reply reports the
        // state afterwards.
        this.proxyRecorderContext.setRecordingState(false);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "stopRecording");
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void clearRecording(JsonObject inputObject) throws InterruptedException {
        // The next startRecording checks the element count again to decide whether a start page is
        // needed.
        this.proxyRecorderContext.clearRecordedSession();


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "clearRecording");
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void setHostsRecordingFilter(JsonObject inputObject) throws InterruptedException {
        // Whitespace is trimmed, and a blank or missing filter becomes "*"; for example, "  " is
        // stored as "*". The reply's recorderState shows the stored filter.
        String hostsRecordingFilter = inputObject.getString("hostsRecordingFilter", "").trim();
        if (hostsRecordingFilter.length() == 0) {
            hostsRecordingFilter = "*";
        }

        this.proxyRecorderContext.getRecordHostWildcardFilter().setHostFilter(hostsRecordingFilter);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "setHostsRecordingFilter");
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    /**
     * The description is trimmed. The position and the reference id are passed to
     * addRecordedPageBreak as received. An IllegalArgumentException from it becomes the error
     * text, and then the reply has no element or state.
     */
    private void insertPageBreak(JsonObject inputObject) throws InterruptedException {
        final String description = inputObject.getString("description", "").trim();
        final int usersDelayMillis = inputObject.getInt("usersDelayMillis", 0);
        final String pageBreakPosition = inputObject.getString("pageBreakPosition", "");
        final long beforeAfterElementId = inputObject.getLong("beforeAfterElementId", -1);
        

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "insertPageBreak");

        RecordedPageBreakElement recordedPageBreakElement;
        try {
            recordedPageBreakElement = this.proxyRecorderContext.addRecordedPageBreak(description, usersDelayMillis, pageBreakPosition, beforeAfterElementId, false);
            jsonApiResponse.addPayload("recordedPageBreakElement", recordedPageBreakElement.toJsonObject());
            jsonApiResponse.addPayload("pageBreakPosition", pageBreakPosition);
            jsonApiResponse.addPayload("beforeAfterElementId", beforeAfterElementId);
            jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        } catch (IllegalArgumentException iex) {
            // Concatenating with "" yields the exception's toString, which is its class name
            // followed by its message.
            jsonApiResponse.setGenericErrorText("" + iex);
        }
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Description and delay are replaced together, so missing keys reset them to "" and 0 instead
     * of keeping the old values. If setDescription succeeds and setUsersDelayMillis throws, the
     * new description stays.
     */
    private void modifyPageBreak(JsonObject inputObject) throws InterruptedException {
        final long elementId = inputObject.getLong("elementId", -1);
        final String description = inputObject.getString("description", "").trim();
        final int usersDelayMillis = inputObject.getInt("usersDelayMillis", 0);

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "modifyPageBreak");

        RecordedPageBreakElement recordedPageBreakElement;
        // The lookup returns null for an unknown id, which is answered with "Invalid element id".
        final AbstractRecordedElement recordedElement = this.proxyRecorderContext.getRecordedElement(elementId);
        if (recordedElement == null) {
            jsonApiResponse.setGenericErrorText("Invalid element id");
        } else {
            recordedPageBreakElement = (RecordedPageBreakElement) recordedElement;
            try {
                recordedPageBreakElement.setDescription(description);
                recordedPageBreakElement.setUsersDelayMillis(usersDelayMillis);
                jsonApiResponse.addPayload("recordedPageBreakElement", recordedPageBreakElement.toJsonObject());
            } catch (IllegalArgumentException iex) {
                jsonApiResponse.setGenericErrorText("" + iex);
            }
        }
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * With "inclusiveAllPageElements" left at its default of false, only the flag value false is
     * passed to the removal.
     */
    private void deletePageBreak(JsonObject inputObject) throws InterruptedException {
        final long elementId = inputObject.getLong("elementId", -1);
        final boolean inclusiveAllPageElements = inputObject.getBoolean("inclusiveAllPageElements", false);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "deletePageBreak");

        try {
            this.proxyRecorderContext.removeRecordedPageBreakElement(elementId, inclusiveAllPageElements);
        } catch (IllegalArgumentException iex) {
            jsonApiResponse.setGenericErrorText("" + iex);
        }

        // Added whether or not the removal failed, so the reply reports the current element count
        // in both cases.
        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void getUrlFilterQuickSettingMainUrls(JsonObject inputObject) throws InterruptedException {
        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getUrlFilterQuickSettingMainUrls");

        // get unique URLs list and add '/' at the end
        final HashSet<String> mainURLSet = new HashSet<String>();
        for (AbstractRecordedElement recordedElement : this.proxyRecorderContext.getRecordedSession().getElementList()) {
            if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                final RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
                String mainURL = recordedUrlElement.getProtocol() + "://" + recordedUrlElement.getTargetHost();
                if (((recordedUrlElement.getProtocol().equalsIgnoreCase("http") == true) && (recordedUrlElement.getTargetPort() != 80)) ||
                        ((recordedUrlElement.getProtocol().equalsIgnoreCase("https") == true) && (recordedUrlElement.getTargetPort() != 443))) {
                    mainURL += ":" + recordedUrlElement.getTargetPort();
                }
                mainURL += "/";
                mainURLSet.add(mainURL);
            }
        }

        // sort unique URL list and add to JSON array
        final ArrayList<String> mainURLList = new ArrayList<String>(mainURLSet);
        // Sorted in natural String order, so the array does not depend on HashSet iteration order.
        Collections.sort(mainURLList);
        final JsonArray mainURLsArray = new JsonArray();
        for (String mainUrl : mainURLList) {
            mainURLsArray.add(mainUrl);
        }

        jsonApiResponse.addPayload("mainURLsArray", mainURLsArray);
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * A blank value becomes "*". The filter is stored in the shared ServerContext, and every URL
     * element's id is then placed in either the match array or the mismatch array. Page breaks
     * appear in neither.
     */
    private void setUrlFilter(JsonObject inputObject) throws InterruptedException {
        String urlFilter = inputObject.getString("urlFilter", "").trim();
        if (urlFilter.length() == 0) {
            urlFilter = "*";
        }

        final URLsWildcardFilter urlWildcardFilter = this.serverContext.getUrlWildcardFilter();
        urlWildcardFilter.setUrlFilter(urlFilter);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "setUrlFilter");
        // The stored filter is echoed, so a blank request shows up as "*".
        jsonApiResponse.addPayload("urlFilter", urlFilter);

        final JsonArray matchUrlFilterElementIdArray = new JsonArray();
        final JsonArray mismatchUrlFilterElementIdArray = new JsonArray();
        for (AbstractRecordedElement recordedElement : this.proxyRecorderContext.getRecordedSession().getElementList()) {
            if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                final RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
                if (urlWildcardFilter.matchFilter(recordedUrlElement) == true) {
                    matchUrlFilterElementIdArray.add(recordedUrlElement.getElementId());
                } else {
                    mismatchUrlFilterElementIdArray.add(recordedUrlElement.getElementId());
                }
            }
        }
        jsonApiResponse.addPayload("matchUrlFilterElementIdArray", matchUrlFilterElementIdArray);
        jsonApiResponse.addPayload("mismatchUrlFilterElementIdArray", mismatchUrlFilterElementIdArray);
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void deleteUrl(JsonObject inputObject) throws InterruptedException {
        // A missing id falls back to -1.
        final long elementId = inputObject.getLong("elementId", -1);

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "deleteUrl");
        jsonApiResponse.addPayload("elementId", elementId);

        // The id goes to removeRecordedElement without a type or existence check here. The reply
        // echoes the id and the state after removal.
        this.proxyRecorderContext.removeRecordedElement(elementId);

        jsonApiResponse.addPayload("recorderState", getRecorderStateObject(this.serverContext, this.proxyRecorderContext));
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    /**
     * Every scope flag defaults to false. URLs hidden by the current URL filter are excluded from
     * the search by their id. An empty search text skips the search and replies with an empty
     * array and false.
     */
    private void searchInRecording(JsonObject inputObject) throws InterruptedException {
        final String searchText = inputObject.getString("searchText", "");
        final boolean ignoreCase = inputObject.getBoolean("ignoreCase", false);
        final boolean searchEncodeDecodeText = inputObject.getBoolean("searchEncodeDecodeText", false);
        final boolean searchInHttpRequestHeader = inputObject.getBoolean("searchInHttpRequestHeader", false);
        final boolean searchInHttpRequestContent = inputObject.getBoolean("searchInHttpRequestContent", false);
        final boolean searchInHttpResponseHeader = inputObject.getBoolean("searchInHttpResponseHeader", false);
        final boolean searchInHttpResponseContent = inputObject.getBoolean("searchInHttpResponseContent", false);
        final boolean searchInWebSocketFrames = inputObject.getBoolean("searchInWebSocketFrames", false);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "searchInRecording");

        // get wildcard filter and create IDs hashset to exclude
        final HashSet<Long> excludeRecordedElementIdSet = new HashSet<Long>();
        final URLsWildcardFilter urlWildcardFilter = this.serverContext.getUrlWildcardFilter();
        for (AbstractRecordedElement recordedElement : this.proxyRecorderContext.getRecordedSession().getElementList()) {
            if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL) {
                final RecordedUrlElement recordedUrlElement = (RecordedUrlElement) recordedElement;
                if (urlWildcardFilter.matchFilter(recordedUrlElement) == false) {
                    excludeRecordedElementIdSet.add(recordedUrlElement.getElementId());
                }
            }
        }

        // perform search
        final JsonArray searchResultArray = new JsonArray();
        boolean limitMaxSearchResultsReached = false;
        // The search object is built and configured only for non-empty text, so an empty query
        // never reaches SearchTextInRecording.
        if (searchText.length() > 0) {
            try {
                final SearchTextInRecording searchTextInRecording = new SearchTextInRecording(this.proxyRecorderContext.getRecordedSession(), searchText);
                searchTextInRecording.setExcludeRecordedElementIdSet(excludeRecordedElementIdSet);
                searchTextInRecording.setIgnoreCase(ignoreCase);
                searchTextInRecording.setSearchEncodeDecodeText(searchEncodeDecodeText);
                searchTextInRecording.setSearchInHttpRequestHeader(searchInHttpRequestHeader);
                searchTextInRecording.setSearchInHttpRequestContent(searchInHttpRequestContent);
                searchTextInRecording.setSearchInHttpResponseHeader(searchInHttpResponseHeader);
                searchTextInRecording.setSearchInHttpResponseContent(searchInHttpResponseContent);
                searchTextInRecording.setSearchInWebSocketFrames(searchInWebSocketFrames);
                final List<SearchTextInRecordingResult> searchTextInRecordingResultList = searchTextInRecording.performSearch();
                for (SearchTextInRecordingResult searchTextInRecordingResult : searchTextInRecordingResultList) {
                    searchResultArray.add(searchTextInRecordingResult.toJsonObject());
                }

                // check if max search limit exceeded
                if (searchTextInRecording.getLimitMaxResults() != -1) {
                    limitMaxSearchResultsReached = (searchTextInRecordingResultList.size() >= searchTextInRecording.getLimitMaxResults());
                }
            } catch (Exception ex) {
                // Any exception is logged to the control log together with the exception and is
                // also put in the reply. Results added to the array before the failure remain in
                // it.
                this.log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Internal Error in " + this.getClass().getSimpleName(), ex);
                jsonApiResponse.setGenericErrorText("Search in recoding failed: " + ex);
            }
        }
        jsonApiResponse.addPayload("searchResultArray", searchResultArray);
        jsonApiResponse.addPayload("limitMaxSearchResultsReached", limitMaxSearchResultsReached);

        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }


    private void setSharedProxyAuthToken(JsonObject inputObject) throws InterruptedException {
        // Stored as given, without trimming. An empty or missing value stores "", which both
        // getters treat as no token.
        final String sharedProxyAuthToken = inputObject.getString("sharedProxyAuthToken", "");

        this.serverContext.setSharedProxyAuthToken(sharedProxyAuthToken);

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "setSharedProxyAuthToken");
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void getSharedProxyAuthToken(JsonObject inputObject) throws InterruptedException {
        // A token counts only when shared-proxy mode is on and the token is non-empty, the same
        // rule getProxyAuthentication uses.
        final boolean hasSharedProxyAuthToken = (this.serverContext.isSharedProxy() == true) && (this.serverContext.getSharedProxyAuthToken().length() > 0);


        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "getSharedProxyAuthToken");
        jsonApiResponse.addPayload("hasSharedProxyAuthToken", hasSharedProxyAuthToken);

        // Without a token, the reply carries only the false flag and no token key.
        if (hasSharedProxyAuthToken == true) {
            jsonApiResponse.addPayload("sharedProxyAuthToken", this.serverContext.getSharedProxyAuthToken());
        }
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

    private void clearSharedProxyAuthToken(JsonObject inputObject) throws InterruptedException {
        // The reply carries only the action name, with no state after clearing.
        this.serverContext.clearSharedProxyAuthToken();

        final JsonApiResponse jsonApiResponse = new JsonApiResponse();
        jsonApiResponse.addPayload("action", "clearSharedProxyAuthToken");
        this.apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
    }

}
