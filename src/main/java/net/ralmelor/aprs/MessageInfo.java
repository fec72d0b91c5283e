package net.ralmelor.aprs;

import net.ralmelor.util.MiscTools;

/**
 * A message, :ADDRESSEE:text{ID, with the addressee padded to 9 characters. The ID is either a
 * plain message number or the reply-ack form MM}AA.
 */
public final class MessageInfo extends PacketInfo
{
    /**
     * Marks an ack or rej message, whose text (ackID or rejID) is in msgText.
     */
    public static final class ackRejInfo
    {
        private ackRejInfo()
        {
        }
    }

    public final CallsignSSID Addressee;
    public String msgText = "";
    /**
     * The text after '{', null when there is none.
     */
    public String MessageID;
    /**
     * The part of MessageID before '}', or the whole MessageID in the old form.
     */
    public String MessageNumber;
    /**
     * The part of MessageID after '}', null in the old form.
     */
    public String AckNumber;
    /**
     * An {@link ackRejInfo} for ack and rej messages, else null.
     */
    public Object msginfo;

    public MessageInfo(final CallsignSSID Addressee)
    {
        this.Addressee = Addressee;
    }

    /**
     * The ack (or rej) of this message, addressed to the given station: :TO       :ackID.
     */
    public MessageInfo ackRej(final CallsignSSID to, final boolean ack)
    {
        final MessageInfo retmsg = new MessageInfo(to);
        retmsg.msgText = ((ack)? "ack" : "rej") + MessageID;
        retmsg.msginfo = new ackRejInfo();

        return retmsg;
    }

    @Override
    String getDataText()
    {
        final StringBuilder sb = new StringBuilder(":").append(Addressee.callSSID);
        while(sb.length() < 10)
        {
            sb.append(' ');
        }
        sb.append(':').append(msgText);
        if(MessageID != null)
        {
            sb.append('{').append(MessageID);
        }

        return sb.toString();
    }

    /**
     * Parses a data field that starts with ':'. Null when the addressee is not closed by ':' at
     * index 10. A text of "ack" or "rej" and 1 to 5 ID characters, with no '{', is an ack or rej.
     */
    static MessageInfo parse(final byte[] data)
    {
        if(data.length < 11 || data[10] != ':')
        {
            return null;
        }
        final MessageInfo retmsg = new MessageInfo(CallsignSSID.parse(MiscTools.getASCII(data, 1, 9).trim()));
        final String text = MiscTools.getUTF8(data, 11, data.length - 11);
        final int idstart = text.lastIndexOf('{');
        if(idstart < 0)
        {
            retmsg.msgText = text;
            if(text.length() > 3 && text.length() <= 8 && (text.startsWith("ack") || text.startsWith("rej")))
            {
                retmsg.msginfo = new ackRejInfo();
            }

            return retmsg;
        }
        retmsg.msgText = text.substring(0, idstart);
        retmsg.MessageID = text.substring(idstart + 1);
        final int ackstart = retmsg.MessageID.indexOf('}');
        if(ackstart < 0)
        {
            retmsg.MessageNumber = retmsg.MessageID;
        }
        else
        {
            retmsg.MessageNumber = retmsg.MessageID.substring(0, ackstart);
            retmsg.AckNumber = retmsg.MessageID.substring(ackstart + 1);
        }

        return retmsg;
    }
}
