/*
 * Frames client-to-gateway protobuf messages into an outgoing byte stream, splits incoming bytes
 * into typed frames, and runs the sign-in handshake. connect() stores the credentials, creates the
 * SSLConnectionCoordinator and starts a ping timer. onConnect() sends the connect message, a
 * challenge is answered with an MD5 digest of the challenge plus the token, and the result that
 * carries that answer's op id triggers one subscribe and one open-floodgates built from the
 * handler's queues. Gateway messages other than pong, result, challenge and connection-closed are
 * parsed and handed to the IMQPacketHandler, and all sends share one output buffer under the
 * router's lock.
 */
package com.valneno.client.imq;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valneno.protobuf.GwMessages.MsgC2gChallengeResponse;
import com.valneno.protobuf.GwMessages.MsgC2gConnect;
import com.valneno.protobuf.GwMessages.MsgC2gOpenFloodgates;
import com.valneno.protobuf.GwMessages.MsgC2gPing;
import com.valneno.protobuf.GwMessages.MsgC2gSendMessage;
import com.valneno.protobuf.GwMessages.MsgC2gStateChange;
import com.valneno.protobuf.GwMessages.MsgC2gSubscribe;
import com.valneno.protobuf.GwMessages.MsgC2gSuicide;
import com.valneno.protobuf.GwMessages.MsgC2gUnsubscribe;
import com.valneno.protobuf.GwMessages.MsgG2cChallenge;
import com.valneno.protobuf.GwMessages.MsgG2cConnectionClosed;
import com.valneno.protobuf.GwMessages.MsgG2cCreateMount;
import com.valneno.protobuf.GwMessages.MsgG2cJoinedQueue;
import com.valneno.protobuf.GwMessages.MsgG2cLeftQueue;
import com.valneno.protobuf.GwMessages.MsgG2cPong;
import com.valneno.protobuf.GwMessages.MsgG2cResult;
import com.valneno.protobuf.GwMessages.MsgG2cSendMessage;
import com.valneno.protobuf.GwMessages.MsgG2cStateChange;
import com.valneno.protobuf.GwMessages.QueueState;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IMQPacketRouter implements IMQClientPacketSink, SSLInputListener {
    private static final String TAG = "IMQ.IMQClientPacketSink";
    
    /**
     * Receives forwarded gateway messages and supplies the queue names and sequences for the
     * subscriptions sent after sign-in.
     */
    private IMQPacketHandler packets;
    /**
     * Null until connect(), and while it is null frames are built but not written. Nothing here
     * sets it back to null, so a router accepts only one connect().
     */
    private SSLConnectionCoordinator coordinator;
    private ByteString userId;
    private ByteString cookie;
    /**
     * Used only as input to the challenge digest in onG2cChallenge; it is never put into an
     * outgoing message.
     */
    private ByteString token;
    
    private String host;
    private int port;
    private Timer pinger;
    /**
     * Shared send buffer: the first 32 bytes are room for the frame header and the payload is
     * serialized from index 32, so a payload may take up to 65536 bytes.
     */
    private byte[] outBuf;
    /**
     * Next op id to hand out. It starts at 1, so it never equals the initial 0 of signInOpId.
     */
    int opId;
    /**
     * Op id of the last challenge response; a result that carries it completes sign-in.
     */
    int signInOpId;
    
    public IMQPacketRouter(IMQPacketHandler packets) {
    	opId = 1;
    	outBuf = new byte[65536 + 32];
    	this.packets = packets;
    }
    
    public boolean isConnected() {
		return coordinator != null && coordinator.isConnected();
	}

	/**
	 * Throws if a coordinator already exists. Credentials are kept as UTF-8 ByteStrings so they
	 * can go straight into messages and the digest input.
	 */
	public void connect(String host, int port, String userId, String cookie, String token) throws Exception {
		if (coordinator != null) {
			throw new Exception("Already connected.");
		}
		this.userId = ByteString.copyFromUtf8(userId);
		this.cookie = ByteString.copyFromUtf8(cookie);
		this.token = ByteString.copyFromUtf8(token);
		this.host = host;
		this.port = port;
		
        coordinator = new SSLConnectionCoordinator(this, host, port);
        
        // start up
        coordinator.recreate(host, port);
        
        // start pinger
        pinger = new Timer();
    	final IMQPacketRouter router = this;
        // The timer runs on its own thread and its ping shares outBuf with every other send, which
        // is why each send method synchronizes on the router. The first ping goes after 5 s, then
        // one every 10 s at a fixed rate.
        pinger.scheduleAtFixedRate(new TimerTask() {
        	public void run() {
        		router.ping();
        	}
        }, 5000, 10000);
	}
    
    protected void ping() {
		MsgC2gPing msg = MsgC2gPing.newBuilder().build();
		sendPing(msg);
	}

	//--------------------------------------------------------------------------------
    // sink
    //
    @Override
    public void onConnect() {
        // Called through SSLInputListener, this opens the handshake with the cookie, the user id
        // and protocol version 1. Replies then drive sign-in through onG2cChallenge and
        // onG2cResult.
        MsgC2gConnect msg = MsgC2gConnect.newBuilder()
        	.setCookie(cookie)
        	.setUserIdBytes(userId)
        	.setVersion(1)
        	.build();

    	sendConnect(msg);
    }
    
    @Override
    public void onDisconnect() {
    }
    
    /**
     * Builds the header in front of a payload already written at outBuf[offset..offset+length):
     * field 1 holds the type as a varint, then the tag and length of field 2 wrap the payload as a
     * length-delimited bytes field. Example: type 1301 with a 10-byte payload takes 1 tag byte, 2
     * type bytes, 1 tag byte and 1 length byte, so size is 5, the header moves to outBuf[27..32)
     * and 15 bytes are written from index 27.
     */
    private void sendWithFraming(int type, int offset, int length) throws IOException {
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 0, offset);
    	cos.writeInt64(1, type);
    	// 2 << 3 | 2 is 18, field 2 with wire type 2, written by hand so the payload already in
    	// place follows it without a copy.
    	cos.writeInt64NoTag(2 << 3 | 2);
    	cos.writeInt64NoTag(length);
    	int size = offset - cos.spaceLeft();
    	// Shifts the header so its last byte sits at index 31, making header and payload one
    	// contiguous range. This needs offset to be 32, which every caller passes; for type
    	// numbers 1301 to 1309 and payloads up to 65536 bytes the header is at most 7 bytes.
    	System.arraycopy(outBuf, 0, outBuf, 32 - size, size);
    	// Before connect() there is no connection: the frame is dropped as one sent while disconnected
    	// is, and the queues subscribed so far are sent after sign-in.
    	if (coordinator != null)
			coordinator.writeAll(outBuf, 32 - size, size + length);
    }

    /**
     * All nine send methods follow this pattern: serialize at index 32, measure the payload from
     * the space left, and frame it with the type number for its kind, here 1302. A message longer
     * than 65536 bytes makes writeTo throw CodedOutputStream.OutOfSpaceException, an IOException,
     * so it is logged and not sent.
     */
    @Override
    public synchronized void sendConnect(MsgC2gConnect msg) {
    	Log.v(TAG, "sendConnect()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - 32 - cos.spaceLeft();
			sendWithFraming(1302, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gConnect");
		}
    }

    @Override
    public synchronized void sendChallengeResponse(MsgC2gChallengeResponse msg) {
    	Log.v(TAG, "sendChallengeResponse()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1303, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gChallengeResponse");
		}
    }

    @Override
    public synchronized void sendOpenFloodgates(MsgC2gOpenFloodgates msg) {
    	Log.v(TAG, "sendOpenFloodgates()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1306, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gOpenFloodgates");
		}
    }

    @Override
    public synchronized void sendPing(MsgC2gPing msg) {
    	Log.v(TAG, "sendPing()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1301, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gPing");
		}
    }

    @Override
    public synchronized void sendSendMessage(MsgC2gSendMessage msg) {
    	Log.v(TAG, "sendSendMessage()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1304, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gSendMessage");
		}
    }

    @Override
    public synchronized void sendStateChange(MsgC2gStateChange msg) {
    	Log.v(TAG, "sendStateChange()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1305, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gStateChange");
		}
    }

    @Override
    public synchronized void sendSubscribe(MsgC2gSubscribe msg) {
    	Log.v(TAG, "sendSubscribe()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1309, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gSubscribe");
		}
    }

    @Override
    public synchronized void sendUnsubscribe(MsgC2gUnsubscribe msg) {
    	Log.v(TAG, "sendUnsubscribe()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1307, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gUnsubscribe");
		}
    }

    @Override
    public synchronized void sendSuicide(MsgC2gSuicide msg) {
    	Log.v(TAG, "sendSuicide()");
    	CodedOutputStream cos = CodedOutputStream.newInstance(outBuf, 32, outBuf.length - 32);
    	try {
			msg.writeTo(cos);
			int len = outBuf.length - cos.spaceLeft() - 32;
			sendWithFraming(1308, 32, len);
		} catch (IOException e) {
			Log.w(TAG, "IOException writing MsgC2gSuicide");
		}
    }

    //--------------------------------------------------------------------------------
    // source
    //
	@Override
	public int onDataAvailable(byte[] data, int offset, int length) {
		// Consumes as many complete frames as data[offset..offset+length) holds and returns how
		// many of those bytes, counted from offset, were used; the bytes of a trailing partial
		// frame are not counted.
		Log.v(TAG, "Presented with " + length + " bytes in onDataAvailable()");
		// Each frame carries a type and a payload; anything read before them is skipped.
		CodedInputStream cis = CodedInputStream.newInstance(data, offset, length);
		// Advances only after a frame's payload has been read in full, so a frame cut off by the
		// end of the input leaves it at the end of the previous frame, and empty input returns 0.
		int checkpoint = 0;
        // Ends only when a read runs past the end of the input and throws; every complete frame
        // before that point is decoded.
        while (true) {
        	int type;
        	ByteString payload;
			try {
				// Next field is the type tag
				int tag = 0;
				// Reads varints until one whose value shifted right by three is 1 and takes it as
				// field 1's tag; any values before it are discarded.
				while ((tag >> 3) != 1) {
					tag = cis.readInt32();
				}
				type = cis.readInt32();
				
				// Skip fields until we get a start/length field
				tag = 0;
				while ((tag >> 3) != 2) {
					tag = cis.readInt32();
				}
				
				// Grab the bytes
				payload = cis.readBytes();
		    	Log.v(TAG, "Got message type " + type);
				
				// Example: the bytes 08 9D 18 12 03 followed by three payload bytes give type 3101
				// and a 3-byte payload, and checkpoint becomes 8.
				checkpoint = cis.getTotalBytesRead();
			} catch (IOException e) {
				break;
			}
			// A payload that fails to parse is logged and skipped. Checkpoint has already moved
			// past it, so it counts as consumed and later frames still decode.
			try {
		        decodePacket(type, payload);
			} catch (InvalidProtocolBufferException ipbx) {
				Log.e(TAG, "Invalid data from server: " + ipbx.getMessage());
				ipbx.printStackTrace();
			}
		}
		
		return checkpoint;
	}
	
	/**
	 * Maps frame types 3101 to 3109 to their message classes: pong, result, challenge and
	 * connection-closed stay in this class, and the other five go to the handler. Unknown types
	 * are logged and dropped, and a parse failure reaches onDataAvailable as
	 * InvalidProtocolBufferException.
	 */
	private void decodePacket(int type, ByteString payload) throws InvalidProtocolBufferException {
    	switch (type) {
		case 3101:
			onG2cPong(MsgG2cPong.parseFrom(payload));
			break;
		case 3102:
			onG2cResult(MsgG2cResult.parseFrom(payload));
			break;
		case 3103:
			onG2cChallenge(MsgG2cChallenge.parseFrom(payload));
			break;
		case 3104:
			packets.onMsgG2cSendMessage(MsgG2cSendMessage.parseFrom(payload));
			break;
		case 3105:
			packets.onMsgG2cStateChange(MsgG2cStateChange.parseFrom(payload));
			break;
		case 3106:
			packets.onMsgG2cJoinedQueue(MsgG2cJoinedQueue.parseFrom(payload));
			break;
		case 3107:
			packets.onMsgG2cLeftQueue(MsgG2cLeftQueue.parseFrom(payload));
			break;
		case 3108:
			packets.onMsgG2cCreateMount(MsgG2cCreateMount.parseFrom(payload));
			break;
		case 3109: 
			onG2cConnectionClosed(MsgG2cConnectionClosed.parseFrom(payload));
			break;
		default:
			Log.i(TAG, "Ignoring unknown message type " + type);
			break;
		}
    }

    //--------------------------------------------------------------------------------
		private void onG2cResult(MsgG2cResult msg) {
        Log.v(TAG, "onG2cResult()");
        // Only the result for the challenge response triggers anything; other op ids are ignored.
        // Every result that matches rebuilds the subscriptions from the handler's current queues.
        if (msg.getOpId() == signInOpId) {
        	Log.v(TAG, "got signInOpId " + signInOpId);
        	sendInitialQueueSubscriptions();
        }
		}
		
		private void onG2cPong(MsgG2cPong msg) {
	        // A pong needs no action; the ping timer keeps running either way.
	        Log.v(TAG, "onG2cPong()");
	        // Eat
		}

		private void onG2cConnectionClosed(MsgG2cConnectionClosed msg) {
    		// Only logged; the coordinator and the pinger are left as they are.
    		Log.v(TAG, "onConnectionClosed()");
        }

		/**
		 * Answers the challenge with MD5 over the challenge bytes followed by the token bytes.
		 * Example: a 16-byte challenge and a 20-byte token give a 36-byte input and a 16-byte
		 * digest, which becomes the response. Without MD5 the method returns and no response is
		 * sent.
		 */
		private void onG2cChallenge(MsgG2cChallenge challenge) {
            Log.v(TAG, "onG2cChallenge()");
			ByteString cdata = challenge.getChallenge();
			
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "MD5 is not available -- cannot continue.");
				return;
			}
			
	        // Combine the data and our token into a known string and take it's digest.
	        int len = cdata.size();
	        byte []tosign = new byte[len + token.size()];
	        cdata.copyTo(tosign, 0);
	        token.copyTo(tosign, cdata.size());
	        byte []digest = md.digest(tosign);

	        // Both hex strings exist only for the verbose log line.
	        String sstr = toHex(cdata.toByteArray());
	        String dstr = toHex(digest);
	        Log.v(TAG, "Challenve = " + sstr + " Digest = " + dstr);
	
	        // Send the signed message to the server
	        signInOpId = nextOpId();
	        MsgC2gChallengeResponse msg = MsgC2gChallengeResponse.newBuilder()
	        	.setResponse(ByteString.copyFrom(digest))
	        	.setOpId(signInOpId)
	        	.build();
	        sendChallengeResponse(msg);
		}

		/**
		 * Renders each byte as a space and two lowercase hex digits. %x on a Byte treats negatives
		 * as unsigned, so {0x0a, -1} gives " 0a ff", and an empty array gives an empty string.
		 */
		static String toHex(byte[] data) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i != data.length; i++) {
				sb.append(String.format(" %02x", data[i]));
			}
			return sb.toString();
		}
		
		/**
		 * Sends one subscribe naming every queue the handler reports, then one open-floodgates
		 * with each queue's last seen sequence, in that order. Example: queues a and b at
		 * sequences 4 and 0 give a subscribe for a and b and the states (a, 4) and (b, 0); with no
		 * queues both messages still go out with empty lists.
		 */
		private void sendInitialQueueSubscriptions() {
			MsgC2gSubscribe.Builder b = MsgC2gSubscribe.newBuilder();
	        ArrayList<String> allQueues = new ArrayList<String>();
	        ArrayList<Integer> sequences = new ArrayList<Integer>();
	        packets.getAllQueues(allQueues, sequences);
	        b.addAllQueues(allQueues);
	        sendSubscribe(b.build());
	        
	        MsgC2gOpenFloodgates.Builder ofg = MsgC2gOpenFloodgates.newBuilder();
	        // The loop is bounded by sequences but also indexes allQueues, so the handler must
	        // fill both lists in step.
	        for (int i = 0; i != sequences.size(); i++) {
	        	QueueState.Builder qb = QueueState.newBuilder();
	        	qb.setQueue(allQueues.get(i));
	        	qb.setGotSequence(sequences.get(i));
	        	ofg.addState(qb.build());
	        }
	        sendOpenFloodgates(ofg.build());
		}

		private synchronized int nextOpId() {
			// Returns the value before incrementing, so the first call yields 1 and the next
			// yields 2.
			int ret = opId;
			opId++;
			return ret;
		}
}
