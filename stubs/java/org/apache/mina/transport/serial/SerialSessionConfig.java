/*
 * Stand-in for Apache MINA's serial transport class org.apache.mina.transport.serial.SerialSessionConfig
 * (mina-transport-serial is not served). Besides the common IoSessionConfig settings, the input and
 * output buffer sizes the app sets: the size of each read from the tty and of each write to it.
 */
package org.apache.mina.transport.serial;

import org.apache.mina.core.session.AbstractIoSessionConfig;

/**
 * This is a class here, while in MINA SerialSessionConfig is an interface implemented by
 * DefaultSerialSessionConfig.
 */
public class SerialSessionConfig extends AbstractIoSessionConfig {

    int inputBufferSize = 1024;
    int outputBufferSize = 1024;

    public void setInputBufferSize(int inputBufferSize) {
        this.inputBufferSize = inputBufferSize;
    }

    public void setOutputBufferSize(int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }
}
