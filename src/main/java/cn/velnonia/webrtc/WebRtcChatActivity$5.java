package cn.velnonia.webrtc;

import rtc.room.client.peer.ParticipantInfo;
import rtc.room.client.peer.PeerConnectionClient;
import rtc.room.client.peer.PeerConnectionClient$12;
import rtc.room.client.peer.PeerConnectionClient$2;
import rtc.room.client.signaling.RoomListener;
import rtc.room.client.signaling.RoomNotification;
import rtc.room.client.signaling.RoomResponse;

import java.util.Iterator;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Room signalling listener. Peers are matched by streamId, under param "id" for published, "name"
 * for unpublished and left, and "endpointName" for ICE.
 */
final class WebRtcChatActivity$5 implements RoomListener {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$5(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNotification(RoomNotification paramAnonymouse) {
        // Unknown methods are ignored. Any exception, such as a missing param, ends handling with
        // no log.
        try
        {
            if (paramAnonymouse.method.equals("participantJoined"))
            {
                Logger.log(paramAnonymouse.toString());
                return;
            }
            if (paramAnonymouse.method.equals("participantPublished"))
            {
                Logger.log(paramAnonymouse.getParam("id").toString());
                try
                {
                    Iterator localIterator3 = activity.peers.iterator();
                    PeerSession localPeerSession3;
                    do
                    {
                        if (!localIterator3.hasNext()) {
                            return;
                        }
                        localPeerSession3 = (PeerSession)localIterator3.next();
                    } while (!localPeerSession3.streamId.equals(paramAnonymouse.getParam("id").toString()));
                    // Only the first peer with a matching streamId is handled; with no match,
                    // nothing happens.
                    WebRtcChatActivity.access$4900(activity, localPeerSession3);
                    return;
                }
                catch (Exception localException3)
                {
                    localException3.printStackTrace();
                    return;
                }
            }
            if (paramAnonymouse.method.equals("participantUnpublished"))
            {
                Logger.log(paramAnonymouse.toString());
                try
                {
                    Iterator localIterator2 = activity.peers.iterator();
                    PeerSession localPeerSession2;
                    do
                    {
                        if (!localIterator2.hasNext()) {
                            return;
                        }
                        localPeerSession2 = (PeerSession)localIterator2.next();
                    } while (!localPeerSession2.streamId.equals(paramAnonymouse.getParam("name").toString()));
                    // Unpublished and left are handled by the same call for the matching peer.
                    WebRtcChatActivity.access$5000(localPeerSession2);
                    return;
                }
                catch (Exception localException2)
                {
                    localException2.printStackTrace();
                    return;
                }
            }
            if (paramAnonymouse.method.equals("iceCandidate"))
            {
                Logger.log("1METHOD_ICE_CANDIDATE:" + paramAnonymouse.toString());
                Logger.log("11METHOD_ICE_CANDIDATE:sdpMid:" + paramAnonymouse.getParam("sdpMid"));
                // sdpMLineIndex is parsed here, before the peer lookup, so a non-numeric value
                // aborts the whole notification through the outer catch.
                Logger.log("12METHOD_ICE_CANDIDATE:sdpMLineIndex:" + Integer.parseInt(String.valueOf(paramAnonymouse.getParam("sdpMLineIndex"))));
                Logger.log("13METHOD_ICE_CANDIDATE:candidate:" + paramAnonymouse.getParam("candidate"));
                Iterator localIterator1 = activity.peers.iterator();
                PeerSession localPeerSession1;
                do
                {
                    if (!localIterator1.hasNext()) {
                        return;
                    }
                    localPeerSession1 = (PeerSession)localIterator1.next();
                } while (!paramAnonymouse.getParam("endpointName").equals(localPeerSession1.streamId));
                IceCandidate localIceCandidate = new IceCandidate((String)paramAnonymouse.getParam("sdpMid"), Integer.parseInt(String.valueOf(paramAnonymouse.getParam("sdpMLineIndex"))), (String)paramAnonymouse.getParam("candidate"));
                Logger.log("2METHOD_ICE_CANDIDATE:" + localIceCandidate.toString());
                PeerConnectionClient localClient = localPeerSession1.peerConnection;
                // The candidate is handed to the peer connection's own executor rather than
                // applied on this callback's thread.
                localClient.executor.execute(new PeerConnectionClient$12(localClient, localIceCandidate));
                Logger.log("3METHOD_ICE_CANDIDATE:" + localIceCandidate.toString());
                return;
            }
            if (paramAnonymouse.method.equals("participantLeft"))
            {
                Logger.log(paramAnonymouse.toString());
                try
                {
                    Iterator localIterator = activity.peers.iterator();
                    PeerSession localPeerSession;
                    do
                    {
                        if (!localIterator.hasNext()) {
                            return;
                        }
                        localPeerSession = (PeerSession)localIterator.next();
                    } while (!localPeerSession.streamId.equals(paramAnonymouse.getParam("name").toString()));
                    WebRtcChatActivity.access$5000(localPeerSession);
                    return;
                }
                catch (Exception localException1)
                {
                    localException1.printStackTrace();
                    return;
                }
            }
            if (paramAnonymouse.method.equals("sendMessage"))
            {
                Logger.log(paramAnonymouse.toString());
                return;
            }
            if (paramAnonymouse.method.equals("mediaError"))
            {
                Logger.log(paramAnonymouse.toString());
                return;
            }
        }
        catch (Exception localException)
        {
            return;
        }
        return;
    }

    @Override
    public final void onResponse(RoomResponse paramAnonymousf) {
        try {
            // Each answer belongs to the oldest pending peer, so offers must be answered in the
            // order they were queued. With pendingPeers empty, getFirst throws and sdpPending
            // stays unchanged.
            String str = (String)paramAnonymousf.values.get("sdpAnswer");
            if (str != null) {
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, str);
                PeerConnectionClient client = ((PeerSession)activity.pendingPeers.getFirst()).peerConnection;
                client.executor.execute(new PeerConnectionClient$2(client, sessionDescription));
                // The flag clears and the head is removed only after the answer has been queued.
                activity.sdpPending = false;
                activity.pendingPeers.removeFirst();
            }
        } catch (Exception e) {
            e.toString();
        }

        try {
            int itemCount = paramAnonymousf.participants.size();
            // A response with id "0" lists the room. Each published participant with a matching
            // peer goes to the same call as participantPublished; a null list is caught below.
            if (paramAnonymousf.id.equals("0") && itemCount > 0)
                for (ParticipantInfo participant : paramAnonymousf.participants) {
                    if (participant.status.equals("published")) {
                        Iterator peer = activity.peers.iterator();
                        while (peer.hasNext()) {
                            PeerSession localPeerSession = (PeerSession) peer.next();
                            if (localPeerSession.streamId.equals(participant.id)) {
                                WebRtcChatActivity.access$4900(activity, localPeerSession);
                                break;
                            }
                        }
                    }
                }

        } catch (Exception localException0) {
            localException0.printStackTrace();
        }
    }
}
