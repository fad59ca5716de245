/*
 * Encodes replication control messages (join request, join response, ack, append header) into one
 * shared 64-byte direct buffer through flyweights and offers them to an exclusive Aeron
 * publication, tagging every frame with its message type through the reserved value. An append
 * request with a body is sent as a two-part gather of the header plus a view over the caller's
 * memory, without copying. Receiving polls the subscription created by open(), reassembles
 * fragments, and dispatches each message by its reserved value to the handler given to receive().
 * Any exception thrown while sending switches the transport into stub mode, after which every send
 * returns false.
 */
package lansaren.cluster.replicator.transport.aeron;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.ControlAction;
import lansaren.cluster.replicator.transport.Transport;
import lansaren.cluster.replicator.transport.TransportMessageHandler;
import lansaren.cluster.replicator.transport.aeron.message.AckEventFlyweight;
import lansaren.cluster.replicator.transport.aeron.message.AppendRequestHeaderFlyweight;
import lansaren.cluster.replicator.transport.aeron.message.JoinRequestFlyweight;
import lansaren.cluster.replicator.transport.aeron.message.JoinResponseFlyweight;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import io.aeron.Aeron;
import io.aeron.ControlledFragmentAssembler;
import io.aeron.DirectBufferVector;
import io.aeron.Publication;
import io.aeron.ReservedValueSupplier;
import io.aeron.Subscription;
import io.aeron.logbuffer.ControlledFragmentHandler;
import io.aeron.logbuffer.Header;

import java.nio.ByteBuffer;

import org.agrona.DirectBuffer;

/**
 * Aeron based implementation of cluster Transport.
 */
public class AeronTransport implements Transport {

    protected static final Log LOG = LogFactory.getLog(Transport.class);

    /**
     * Capacity of the shared encoding buffer that all four send flyweights wrap, so every
     * fixed-size message must fit; a join response, for example, takes 8 + 1 = 9 bytes.
     */
    protected static final int MAX_HEADER_MESSAGE_LENGTH = 64;
    /**
     * Number of offer calls made per send before giving up and returning false.
     */
    protected static final int SEND_ATTEMPTS = 3;

    /**
     * Reassembles fragmented messages into whole ones before calling onMessage, starting from a
     * direct buffer of 8096 bytes.
     */
    protected final ControlledFragmentHandler fragmentHandler = new ControlledFragmentAssembler(this::onMessage, 8096, true);
    /**
     * Reused view over the body of the append request being delivered; it is valid only during the
     * handler call.
     */
    protected final MutableBuffer appendRequestBlock = new UnsafeBuffer();

    protected final Aeron aeron;
    protected final Publication publication;
    protected final String inputChannel;
    protected final int inputStream;
    /**
     * Shared by every send method, so sends must not run concurrently on one instance.
     */
    protected final ByteBuffer byteBuffer;
    protected final org.agrona.concurrent.UnsafeBuffer unsafeBuffer;
    protected final JoinRequestFlyweight joinRequest;
    protected final JoinResponseFlyweight joinResponse;
    protected final AckEventFlyweight ackEvent;
    protected final AppendRequestHeaderFlyweight appendRequestHeader;
    protected final DirectBuffer appendRequestBody;
    protected final DirectBufferVector appendRequestHeaderVector;
    protected final DirectBufferVector appendRequestBodyVector;
    protected final DirectBufferVector appendRequestVectors[];
    /**
     * Returns the messageType field, which doSend sets just before offering, so each frame's
     * reserved value carries the type that onMessage switches on.
     */
    protected final ReservedValueSupplier messageTypeSupplier;

    /**
     * Stored by receive() because the fragment handler was bound at construction and reads the
     * handler from this field.
     */
    protected TransportMessageHandler handler;
    protected Subscription subscription;
    protected long messageType;
    /**
     * Once set it is never cleared here; sends become no-ops returning false while receiving is
     * unaffected.
     */
    protected boolean stubMode;

    /**
     * Creates Aeron transport with specified parameters.
     *
     * @param aeron        the connected instance of Aeron.
     * @param inputChannel the channel for input messages.
     * @param inputStream  the stream id for input messages.
     */
    public AeronTransport(final Aeron aeron, final String inputChannel, final int inputStream,
                          final String outputChannel, final int outputStream) {
        this.aeron = aeron;
        // The publication exists from construction, but the subscription stays null until open(),
        // so open() must precede receive().
        this.publication = aeron.addExclusivePublication(outputChannel, outputStream);
        this.inputChannel = inputChannel;
        this.inputStream = inputStream;
        this.byteBuffer = BufferUtil.allocateDirectAlignedAndPadded(MAX_HEADER_MESSAGE_LENGTH, 128);
        this.unsafeBuffer = new org.agrona.concurrent.UnsafeBuffer(byteBuffer);
        this.joinRequest = new JoinRequestFlyweight(unsafeBuffer);
        this.joinResponse = new JoinResponseFlyweight(unsafeBuffer);
        this.ackEvent = new AckEventFlyweight(unsafeBuffer);
        this.appendRequestHeader = new AppendRequestHeaderFlyweight(unsafeBuffer);
        this.appendRequestBody = new org.agrona.concurrent.UnsafeBuffer();
        this.appendRequestHeaderVector = new DirectBufferVector(appendRequestHeader, 0, AppendRequestHeaderFlyweight.LENGTH);
        // Created with length 0; the body sender sets the real length on each call.
        this.appendRequestBodyVector = new DirectBufferVector(appendRequestBody, 0, 0);
        this.appendRequestVectors = new DirectBufferVector[]{appendRequestHeaderVector, appendRequestBodyVector};
        this.messageTypeSupplier = (termBuffer, termOffset, frameLength) -> messageType;
    }

    @Override
    public void open() {
        this.subscription = aeron.addSubscription(inputChannel, inputStream);
    }

    @Override
    public void close() {
        CloseHelper.close(publication, subscription);
    }

    @Override
    public int maxPayloadLength() {
        return publication.maxPayloadLength();
    }

    @Override
    public int maxMessageLength() {
        return publication.maxMessageLength();
    }

    @Override
    public boolean sendJoinRequest(long position) {
        joinRequest.wrap(unsafeBuffer); // receiving wraps the flyweight on the received message
        joinRequest.position(position);
        return send(JoinRequestFlyweight.MESSAGE_TYPE, joinRequest, JoinRequestFlyweight.LENGTH);
    }

    @Override
    public boolean sendJoinResponse(long position, boolean accepted) {
        // Rewrapped for the same reason as the join request, since receiving points this flyweight
        // at incoming data.
        joinResponse.wrap(unsafeBuffer);
        joinResponse.position(position);
        // The receiver treats only ANSWER_OK as accepted, so any other answer byte reads as a
        // rejection.
        joinResponse.answer(accepted ? JoinResponseFlyweight.ANSWER_OK : JoinResponseFlyweight.ANSWER_ERROR);
        return send(JoinResponseFlyweight.MESSAGE_TYPE, joinResponse, JoinResponseFlyweight.LENGTH);
    }

    @Override
    public boolean sendAckEvent(long position) {
        ackEvent.wrap(unsafeBuffer);
        ackEvent.position(position);
        return send(AckEventFlyweight.MESSAGE_TYPE, ackEvent, AckEventFlyweight.LENGTH);
    }

    @Override
    public boolean sendAppendRequest(long position) {
        // Header-only frame; the receiver computes a body length of length minus the header
        // length, which is 0 here.
        appendRequestHeader.wrap(unsafeBuffer);
        appendRequestHeader.position(position);
        return send(AppendRequestHeaderFlyweight.MESSAGE_TYPE, appendRequestHeader, AppendRequestHeaderFlyweight.LENGTH);
    }

    @Override
    public boolean sendAppendRequest(long position, Buffer block, int offset, int length) {
        appendRequestHeader.wrap(unsafeBuffer);
        appendRequestHeader.position(position);
        // Points at the caller's memory without copying, so the block must stay unchanged until
        // offer returns; with offset 16 and length 100 the view starts 16 bytes into the block and
        // the message is the header length plus 100 bytes.
        appendRequestBody.wrap(block.addressOffset() + offset, length);
        appendRequestBodyVector.length(length);
        return send(AppendRequestHeaderFlyweight.MESSAGE_TYPE, appendRequestVectors);
    }

    @Override
    public int receive(final TransportMessageHandler handler, final int messagesLimit) {
        this.handler = handler;
        // messagesLimit is passed as the fragment limit of controlledPoll, and its count is
        // returned as is.
        return subscription.controlledPoll(fragmentHandler, messagesLimit);
    }

    protected boolean send(final int messageType, final DirectBuffer buffer, final int length) {
        boolean result = false;
        if (!stubMode) {
            try {
                result = doSend(messageType, buffer, length);
            } catch (Throwable e) {
                activateStubMode(e);
            }
        }
        return result;
    }

    protected boolean send(final int messageType, final DirectBufferVector[] vectors) {
        boolean result = false;
        if (!stubMode) {
            try {
                result = doSend(messageType, vectors);
            } catch (Throwable e) {
                activateStubMode(e);
            }
        }
        return result;
    }

    private boolean doSend(final int messageType, final DirectBuffer buffer, final int length) {
        this.messageType = messageType;
        int attempts = SEND_ATTEMPTS;
        do {
            // A positive result is the new stream position, meaning success; other negative codes
            // such as back pressure or not connected lead to another attempt.
            final long position = publication.offer(buffer, 0, length, messageTypeSupplier);
            if (position > 0L) {
                return true;
            }
            checkPosition(position);
        } while (--attempts > 0);
        return false;
    }

    private boolean doSend(final int messageType, final DirectBufferVector vectors[]) {
        this.messageType = messageType;
        int attempts = SEND_ATTEMPTS;
        do {
            final long position = publication.offer(vectors, messageTypeSupplier);
            if (position > 0L) {
                return true;
            }
            checkPosition(position);
        } while (--attempts > 0);
        return false;
    }

    protected ControlledFragmentHandler.Action onMessage(final DirectBuffer buffer, final int offset, final int length,
                                                         final Header header) {
        // An unknown type matches no case and is consumed with CONTINUE without reaching the
        // handler.
        final int messageType = (int) header.reservedValue();
        ControlAction action = ControlAction.CONTINUE;
        switch (messageType) {
            case JoinRequestFlyweight.MESSAGE_TYPE:
                // Wraps the same flyweight objects the send methods use, which is why every send
                // rewraps them onto the shared buffer first.
                joinRequest.wrap(buffer, offset, length);
                action = handler.onJoinRequest(joinRequest.position());
                break;
            case JoinResponseFlyweight.MESSAGE_TYPE:
                joinResponse.wrap(buffer, offset, length);
                action = handler.onJoinResponse(joinResponse.position(), joinResponse.answer() == JoinResponseFlyweight.ANSWER_OK);
                break;
            case AckEventFlyweight.MESSAGE_TYPE:
                ackEvent.wrap(buffer, offset, length);
                action = handler.onAckEvent(ackEvent.position());
                break;
            case AppendRequestHeaderFlyweight.MESSAGE_TYPE:
                appendRequestHeader.wrap(buffer, offset, length);
                // The body view skips the header: it starts LENGTH bytes after the message start
                // and covers length minus LENGTH bytes, so the handler gets offset 0 and the body
                // size, which is 0 for an empty append request.
                appendRequestBlock.wrap(buffer.addressOffset() + offset + AppendRequestHeaderFlyweight.LENGTH, length - AppendRequestHeaderFlyweight.LENGTH);
                action = handler.onAppendRequest(appendRequestHeader.position(), appendRequestBlock, 0, appendRequestBlock.capacity());
                break;
        }
        // The handler's choice drives the poll; ABORT leaves the fragment to be delivered again on
        // the next poll, and BREAK stops the poll after this message.
        return toAeronControlAction(action);
    }

    protected void activateStubMode(final Throwable e) {
        stubMode = true;
        LOG.error("Activating stub mode because of error: %s").with(e);
    }

    protected static void checkPosition(final long position) {
        // Only these two terminal codes throw; every other failure code counts as a retryable
        // attempt.
        if (position == Publication.CLOSED || position == Publication.MAX_POSITION_EXCEEDED) {
            throw new IllegalStateException("Unexpected publication state: " + position);
        }
    }

    protected static ControlledFragmentHandler.Action toAeronControlAction(final ControlAction action) {
        // A null action from the handler makes this switch throw a NullPointerException before
        // reaching any case.
        switch (action) {
            case ABORT:
                return ControlledFragmentHandler.Action.ABORT;
            case BREAK:
                return ControlledFragmentHandler.Action.BREAK;
            case COMMIT:
                return ControlledFragmentHandler.Action.COMMIT;
            case CONTINUE:
                return ControlledFragmentHandler.Action.CONTINUE;
            default:
                throw new IllegalStateException("Unreachable code");
        }
    }
}
