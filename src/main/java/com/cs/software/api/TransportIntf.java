package com.cs.software.api;

/**
 * A transport that messages are read from, and whose listener is handed each message.
 */
public interface TransportIntf
{
    public void setReader(boolean aFlag);

    /**
     * Blocks until a message arrives.
     */
    public MessageIntf getMsg() throws Exception;

    public void close();

    public boolean processMsgListner(MessageIntf aMsg);
}
