/*
 * Records a session's outgoing and reply buffers into one file as tagged, length-prefixed entries,
 * and can show a text dump of the latest buffer in a Swing text area. The constructor empties the
 * file. Each write then reopens it in append mode while holding a lock on the shared File, so
 * concurrent writes do not interleave entries. The text areas are transient and attached through
 * setters.
 */
package com.norberen.cobol.connector.transport.utils;

import com.norberen.cobol.connector.transport.BINPUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JTextArea;

public class BINPSessionRecorder implements Serializable {
    
    /**
     * Entry tags, written as a 4-byte big-endian int before the length; a 3-byte buffer yields 11
     * bytes: tag, length 3, payload.
     */
    public static final int SM_OUT_BUNDLE = 0x02;
    public static final int SM_REPLY_BUNDLE = 0x03;

    private File outputFilename = null;
    
    private transient JTextArea message2ServerJList;
    private transient JTextArea replyFromServerJList;	
    
    public BINPSessionRecorder(File f) throws FileNotFoundException, IOException 
    {
        // Opening without append creates the file or truncates an existing one, so recording
        // starts empty.
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
        dos.close();
        outputFilename = f;
    }

    
    public void writeMessage(byte[] buffer) throws IOException
    {
        synchronized(outputFilename) {
            // The append flag keeps earlier entries; the stream is closed in finally, so each
            // entry is flushed before the lock is released.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(outputFilename.toString(), true));
            try {
                dos.writeInt(SM_OUT_BUNDLE);
                dos.writeInt(buffer.length);
                dos.write(buffer);
            } finally {
                dos.close();
            }
        }
        // The display is optional and is updated only after the entry was written without an
        // exception.
        if (message2ServerJList != null)
        {
            String contents = BINPUtils.dumpBufferToString(buffer);
            message2ServerJList.setText(contents);
        }
        
    }

    public void writeReplyMessage(byte[] replyMessage) throws IOException
    {	
    	    // This uses the same lock as writeMessage, so reply and outgoing entries stay whole
    	    // and in call order.
    	    synchronized(outputFilename) {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(outputFilename.toString(), true));
            try {
                dos.writeInt(SM_REPLY_BUNDLE);
                dos.writeInt(replyMessage.length);
                dos.write(replyMessage);
            } finally {
                dos.close();
            }
        }
        if (replyFromServerJList != null)
        {
            String contents = BINPUtils.dumpBufferToString(replyMessage);
            replyFromServerJList.setText(contents);
        }
        
    }

    
    public void setMessage2ServerJList(JTextArea message2ServerJList)
    {
        this.message2ServerJList = message2ServerJList;
    }

    public JTextArea getMessage2ServerJList()
    {
       return message2ServerJList;
    }
    
    public void setReplyFromServerJList(JTextArea replyFromServerJList) 
    {
        this.replyFromServerJList = replyFromServerJList;
    }

    public JTextArea getReplyFromServerJList()
    {
       return replyFromServerJList;
    }
}
