/*
 * Wraps one WebRTC peer connection and a single data channel on behalf of a DataChannelPeer. The
 * constructor builds the connection from a shared factory; on the active side it also creates the
 * channel and starts the offer, while the passive side receives its channel in onDataChannel. Each
 * created description is applied locally before it is passed to the peer, and a remote offer is
 * answered only after it has been applied. ICE candidates that arrive before the remote
 * description are held in a list and flushed once it is set, after which candidates go straight to
 * the connection.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/**
 * The WebRTC data channel under a DataChannelPeer. The active side creates the channel and the
 * offer, the passive side answers. Signals are {type, sdp} and {candidate: {sdpMid, sdpMLineIndex,
 * candidate}}: local ones go out through peer.onJsonReceived, remote ones come in through signal.
 * Text frames carry JSON events, binary frames segment chunks.
 */
public class RtcDataChannel implements PeerConnectionObserver, RTCDataChannelObserver {

    /**
     * Shared by every instance and created lazily in getFactory under the class lock.
     */
    private static PeerConnectionFactory factory;

    private final DataChannelPeer peer;
    private final RTCPeerConnection connection;
    /**
     * Null on the passive side until onDataChannel delivers the remote's channel.
     */
    private RTCDataChannel channel;
    // Candidates that arrive before the remote description is set wait here.
    private List<RTCIceCandidate> pendingCandidates = new ArrayList<>();

    /**
     * peerId becomes the channel label, which the peer later receives in onChannelOpen on both
     * ends.
     */
    public RtcDataChannel(String peerId, boolean isActive, P2pConfig config, DataChannelPeer peer) {
        this.peer = peer;
        // No ICE servers: only host candidates are gathered.
        connection = getFactory().createPeerConnection(new RTCConfiguration(), this);
        // Only the active side creates the channel; the passive side gets the same channel through
        // onDataChannel.
        if (isActive) {
            setChannel(connection.createDataChannel(peerId, new RTCDataChannelInit()));
            // The channel is created before the offer so that the offer describes a data channel
            // for the remote side to answer.
            connection.createOffer(new RTCOfferOptions(), new DescriptionObserver());
        }
    }

    /**
     * Synchronized so two peers built at once still share one factory.
     */
    private static synchronized PeerConnectionFactory getFactory() {
        if (factory == null) {
            // The default audio module aborts the JVM on a machine with no sound server.
            factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
        }
        return factory;
    }

    private void setChannel(RTCDataChannel channel) {
        this.channel = channel;
        // Registration is what routes onStateChange and onMessage of this channel to this object.
        channel.registerObserver(this);
    }

    public boolean isConnected() {
        // True only when a channel exists and has reached OPEN.
        return channel != null && channel.getState() == RTCDataChannelState.OPEN;
    }

    public boolean sendJson(JSONObject json) {
        // Encoded as UTF-8 and sent as a text frame, which the receiving onMessage parses back
        // into JSON.
        byte[] data = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        return send(new RTCDataChannelBuffer(ByteBuffer.wrap(data), false));
    }

    public boolean sendBinary(ByteBuffer buffer) {
        return send(new RTCDataChannelBuffer(buffer, true));
    }

    /**
     * Any exception from the channel is logged and turned into false, so callers see a failed send
     * as a return value.
     */
    private boolean send(RTCDataChannelBuffer buffer) {
        try {
            channel.send(buffer);
            return true;
        } catch (Exception e) {
            Logger.e("datachannel send failed: " + e.getMessage());
            return false;
        }
    }

    public void close() {
        if (channel != null) {
            channel.close();
        }
        connection.close();
    }

    /**
     * Takes a signaling message from the remote side.
     */
    public void signal(JSONObject json) {
        // A signal is either a candidate or a description; the candidate field is checked first.
        JSONObject candidate = json.getJSONObject("candidate");
        if (candidate != null) {
            RTCIceCandidate ice = new RTCIceCandidate(candidate.getString("sdpMid"),
                    candidate.getIntValue("sdpMLineIndex"), candidate.getString("candidate"));
            // The lock pairs with the one in onSuccess: a candidate is either queued before the
            // list is taken or finds it null and goes straight to the connection, so none is lost
            // between the two.
            synchronized (this) {
                if (pendingCandidates != null) {
                    pendingCandidates.add(ice);
                    return;
                }
            }
            connection.addIceCandidate(ice);
            return;
        }
        // The wire type is lowercase, so "offer" becomes OFFER and "answer" becomes ANSWER.
        RTCSdpType type = RTCSdpType.valueOf(json.getString("type").toUpperCase());
        connection.setRemoteDescription(new RTCSessionDescription(type, json.getString("sdp")),
                new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        List<RTCIceCandidate> pending;
                        synchronized (RtcDataChannel.this) {
                            pending = pendingCandidates;
                            pendingCandidates = null;
                        }
                        // Queued candidates are applied in arrival order, after the remote
                        // description they depend on.
                        for (RTCIceCandidate ice : pending) {
                            connection.addIceCandidate(ice);
                        }
                        // Only a received offer needs an answer; a received answer completes the
                        // exchange for the active side.
                        if (type == RTCSdpType.OFFER) {
                            connection.createAnswer(new RTCAnswerOptions(), new DescriptionObserver());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        fail("set remote description: " + error);
                    }
                });
    }

    /**
     * Logs the error and reports it to the peer as a channel failure.
     */
    private void fail(String error) {
        Logger.e("datachannel " + error);
        peer.onChannelFailed(error);
    }

    /**
     * Sets a created offer or answer as the local description, then sends it to the remote side.
     */
    private class DescriptionObserver implements CreateSessionDescriptionObserver {
        @Override
        public void onSuccess(RTCSessionDescription description) {
            connection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    JSONObject json = new JSONObject();
                    // The enum name is lowercased, so OFFER goes out as "offer", the form signal
                    // parses on the other side.
                    json.put("type", description.sdpType.name().toLowerCase());
                    json.put("sdp", description.sdp);
                    // Sent only after the local description was applied, so the remote never gets
                    // a description this side failed to use.
                    peer.onJsonReceived(json);
                }

                @Override
                public void onFailure(String error) {
                    fail("set local description: " + error);
                }
            });
        }

        @Override
        public void onFailure(String error) {
            fail("create description: " + error);
        }
    }

    @Override
    public void onIceCandidate(RTCIceCandidate ice) {
        // Uses the same three field names that signal reads on the remote side; the candidate line
        // travels as "candidate".
        JSONObject candidate = new JSONObject();
        candidate.put("sdpMid", ice.sdpMid);
        candidate.put("sdpMLineIndex", ice.sdpMLineIndex);
        candidate.put("candidate", ice.sdp);
        JSONObject json = new JSONObject();
        json.put("candidate", candidate);
        peer.onJsonReceived(json);
    }

    @Override
    public void onDataChannel(RTCDataChannel dataChannel) {
        // The passive side's channel arrives here and is registered the same way as one created
        // locally.
        setChannel(dataChannel);
    }

    @Override
    public void onConnectionChange(RTCPeerConnectionState state) {
        // Only FAILED is reported; a normal close reaches the peer through the channel's CLOSED
        // state instead.
        if (state == RTCPeerConnectionState.FAILED) {
            peer.onChannelFailed(state.name());
        }
    }

    @Override
    public void onStateChange() {
        // OPEN reports the label given by the side that created the channel; CLOSED reports the
        // state name; other states are ignored.
        RTCDataChannelState state = channel.getState();
        if (state == RTCDataChannelState.OPEN) {
            peer.onChannelOpen(channel.getLabel());
        } else if (state == RTCDataChannelState.CLOSED) {
            peer.onChannelClosed(state.name());
        }
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onMessage(RTCDataChannelBuffer buffer) {
        // The native buffer is valid only during this call.
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.get(data);
        if (buffer.binary) {
            peer.onBinaryReceived(ByteBuffer.wrap(data));
        } else {
            // Text frames are parsed as JSON events and handed to the peer's onEvent.
            peer.onEvent(JSONObject.parseObject(new String(data, StandardCharsets.UTF_8)));
        }
    }
}
