package com.aspose.diagram.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamBuffer extends ByteArrayOutputStream
{
    public StreamBuffer()
    {
    }
    public StreamBuffer(int len)
    {
        super(len);
    }
    
    public InputStream toInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
   
    private InputStream _inputStream = null;
    
    // Restarts reading from the beginning; the written data is kept.
    @Override
    public void reset() {
    	_inputStream = null;
    }
    
    // Returns up to len bytes, or null once the end of the data is reached.
   public byte[] read(int len) throws IOException {
    	// The reading stream is created on first use and sees only bytes written before then;
    	// later writes stay hidden until reset().
    	if(_inputStream == null)
    		_inputStream = this.toInputStream();
    	
    	byte[] ret = new byte[len];
    	int read = _inputStream.read(ret, 0, len);
	    // A short final read is trimmed so the array length equals the bytes actually read.
	    if(read < len && read > 0) {
	    	byte[] left = new byte[read];
	    	System.arraycopy(ret, 0, left, 0, read);
	    	ret = left;
		}
	    if(read < 0)
	    	return null;
		    	
	    return ret;
    }
}
