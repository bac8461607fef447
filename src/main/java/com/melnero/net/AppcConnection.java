package com.melnero.net;

import java.io.IOException;

/**
 * <p>Description: This class is a APPC connection. Recomended to still work with it using the streams. Calling the
 native operations is possible but not the recomended</p>
 *
 *         + @todo 1- Criar o metodo para pegar o host remoto.
 *               2- Adicionar getter para qualquer parametro
 *                  de uma conexao.
 *                  (pode ser por getSocketOpt ou um
 *                   qualquer que seja de interesse.)
 *               3- Colocar a dll desse projeto no VC++
 *
 *              5- Ortografia dos metodos
 */
public class AppcConnection
        extends NetworkConnection {

    /**
     * Keeps the socket number
     */
    private int socket;
    /**
     * This buffer is used to put to write just one byte.
     * It's the most common operation.
     */
    private byte[] oneByte = new byte[1];

    /**
     * Constructs a new APPC connection with this driver.
     *
     * @param driver an Appc driver with the "connection correct" information.
     * @throws java.io.IOException if there was some problem during connection creation.
     */
    public AppcConnection(AppcDriver driver, String userid, String password)
            throws IOException {

        // The native open returns the handle kept in socket, which every later native call
        // receives. If the open throws, init is never reached and the connection has no streams.
        socket = ioopen(driver.getTpName(), driver.getRemoteLu(),
                driver.getLocalLu(), driver.getMode(), userid, password);
        // init comes last, as NetworkConnection requires. The inner streams read the socket field
        // on every call, so they see it reset to 0 after close.
        super.init(new OutputStream(), new InputStream());
    }

    /**
     * Constructs a new AppcConnection connection
     *
     * @param localTP     The local TP name registered on the box
     *                    running this adapter.
     * @param rlu         The remote LU name registered on the box
     *                    running this adapter.
     * @param llu         The local LU name registered on the box
     *                    running this adapter.
     * @param lm          The LU model name registered on the box
     *                    running this adapter.
     * @param mapped      Mapping flag passed to the native start.
     * @throws IOException on communication errors.
     */
    public AppcConnection(String localTP, String rlu, String llu,
                          String lm, boolean mapped)
            throws IOException {

        // Starts the local side without userid or password; the mapped flag goes to the native
        // call unchanged.
        socket = iostart(localTP, rlu, llu, lm, mapped);
        super.init(new OutputStream(), new InputStream());
    }

    /**
     * Constructs a new APPC connection just as the superior, but with a safer userid and password
     *
     * @param tp       The remote TP name that we want to connect
     * @param rlu      The remote LU name registered on the box
     *                 running this adapter.
     * @param llu      The local LU name registered on the box
     *                 running this adapter.
     * @param lm       The LU model name registered on the box
     *                 running this adapter.
     * @param userid   the userid to be used at the conection
     * @param password the password to be used at the conection
     * @param mapped   whether the mapped open is used
     * @throws IOException on communication errors.
     */
    public AppcConnection(String tp, String rlu, String llu,
                          String lm, String userid, String password,
                          boolean mapped)
            throws IOException {

        // mapped only chooses between the mapped and the basic open; both take the same six
        // arguments.
        if (mapped == true) {
            socket = ioopenmapped(tp, rlu, llu, lm, userid, password);
        } else {
            socket = ioopen(tp, rlu, llu, lm, userid, password);
        }
        super.init(new OutputStream(), new InputStream());
    }

    /**
     * Constructs a new APPC connection.
     *
     * @param tp       The remote TP name that we want to connect
     * @param rlu      The remote LU name registered on the box
     *                 running this adapter.
     * @param llu      The local LU name registered on the box
     *                 running this adapter.
     * @param lm       The LU model name registered on the box
     *                 running this adapter.
     * @param userid   the userid to be used at the conection
     * @param password the password to be used at the conection
     * @throws IOException on communication errors.
     */
    public AppcConnection(String tp, String rlu, String llu,
                          String lm, String userid, String password)
            throws IOException {

        socket = ioopen(tp, rlu, llu, lm, userid, password);
        super.init(new OutputStream(), new InputStream());
    }

    /**
     * Leaves socket at 0 and no streams, so getInputStream and getOutputStream return null, and
     * alloc, dealloc, end and close do nothing.
     */
    public AppcConnection() {
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Pulic Stuff                                              //
    //                                                          //
    //////////////////////////////////////////////////////////////

    /**
     * Puts the system on prepare_to_receive.
     *
     * @throws java.io.IOException on erros
     */
    public void prepare_to_receive()
            throws IOException {
        // Unlike alloc, dealloc and end, this passes the handle to native without checking for 0,
        // so after close the native call receives 0.
        ioprepare(socket);
    }

    /**
     * Puts the system on request_to_send.
     *
     * @throws java.io.IOException on erros
     */
    public void request_to_send()
            throws IOException {
        iorequesttosend(socket);
    }

    /**
     * Allocate to another TP.
     * @param remotetp   String with the remote TP name.
     * @param userid     String with the username to be
     *                   used on connection.
     * @param password   String with the password to be
     *                   used on connection.
     * @throws IOException In case of communication failure
     */
    public void alloc(String remotetp, String userid,
                      String password)
            throws IOException {
        // A socket of 0, meaning never opened or already closed, makes this a no-op. The native
        // return value is discarded.
        if (socket != 0) {
            ioalloc(socket, remotetp, userid, password);
        }
    }

    /**
     * Deallocate the connection.
     * @throws IOException In case of communication failure
     */
    public void dealloc()
            throws IOException {
        if (socket != 0) {
            iodealloc(socket);
        }
    }

    /**
     * Finalize the communication protected block.
     * @throws IOException In case of communication failure
     */
    public void end()
            throws IOException {
        if (socket != 0) {
            ioend(socket);
        }
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Inner Classes                                            //
    //                                                          //
    //////////////////////////////////////////////////////////////

    /**
     * This class handles the output stream of an AppcConnection.
     */
    private class OutputStream
            extends java.io.OutputStream {

        /**
         * Writes a single byte.
         * @param i   int with the byte to be written.
         * @throws IOException In case of communication problem.
         */
        @Override
        public void write(int i)
                throws IOException {
            // Keeps only the low 8 bits, as OutputStream.write(int) requires; for example 0x1FF is
            // sent as 0xFF. The one-byte buffer is reused instead of allocating on every call.
            oneByte[0] = (byte) (i & 0xff);
            iowrite(socket, oneByte, 0, 1);
        }

        /**
         * Write a determined quantity of bytes.
         * @param b    Bytes to be written.
         * @param off  where does the bytes begin.
         * @param len  how many bytes are to be written.
         * @throws IOException In case of communication problem.
         */
        @Override
        public void write(byte[] b, int off, int len)
                throws IOException {
            // Arguments go straight to native with no bounds check in Java.
            iowrite(socket, b, off, len);
        }

        /**
         * Called when the stream is to be closed.
         */
        @Override
        public void close() {
            // Closing either stream closes the whole connection, so the other stream stops working
            // too.
            AppcConnection.this.close();
        }

    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // InputStream inner class                                  //
    //                                                          //
    //////////////////////////////////////////////////////////////

    /**
     * This class handles the input stream of an AppcConnection.
     */
    private class InputStream
            extends java.io.InputStream {

        /**
         * Reads only one byte.
         * @return (EOF) if it cannot read any other byte.
         * @throws IOException In case of communication problem.
         */
        @Override
        public int read()
                throws IOException {
            // Any result other than exactly one byte, including 0, is reported as end of stream.
            if (ioread(socket, oneByte, 0, 1) == 1) {
                // The mask maps the byte to 0..255, so a 0xFF byte returns 255 rather than -1,
                // which would mean end of stream.
                return oneByte[0] & 0xFF;
            }

            return -1;
        }

        /**
         * Reads from the socket.
         * @param   out    buffer to accept the data.
         * @param   off    offset where to start the reading.
         * @param   len    length of data.
         * @return the number of bytes actually readed.
         * @throws IOException In case of communication problem.
         */
        @Override
        public int read(byte[] out, int off, int len)
                throws IOException {
            // The native count is returned unchanged, so its end-of-data value is what callers of
            // read(byte[], int, int) see.
            return ioread(socket, out, off, len) ;
        }

        /**
         * Called when the stream is to be closed.
         */
        @Override
        public void close() {
            AppcConnection.this.close();
        }

    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Basic Stuff                                              //
    //                                                          //
    //////////////////////////////////////////////////////////////

    /**
     * Close the connection.
     */
    @Override
    public void close() {
        // socket 0 marks the connection as closed. This check makes close idempotent, so both
        // stream close() methods and finalize can call it repeatedly.
        if (socket != 0) {
            ioclose(socket);
            super.close();
            // Reset after ioclose so a later close, alloc, dealloc or end skips the native call.
            socket = 0;
        }
    }

    /**
     * Calls <code>close()</code>.
     */
    @Override
    protected void finalize() {
        // Releases the native handle at garbage collection if close was never called; it does
        // nothing when the connection is already closed.
        close();
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Native calls                                             //
    //                                                          //
    //////////////////////////////////////////////////////////////

    /**
     * Creates the socket structure.
     */
    public native int iostart(String localTP, String rlu, String llu,
                              String lm, boolean mapped)
            throws IOException;

    /**
     * calls the allocate.
     */
    public native int ioalloc(int socket, String remotetp,
                              String remoteuser, String password)
            throws IOException;

    /**
     * calls the end.
     */
    public native int ioend(int socket)
            throws IOException;


    /**
     * calls the deallocate.
     */
    public native int iodealloc(int socket)
            throws IOException;

    /**
     * Opens a new connection
     *
     * @param tp     The remote TP name that we want to connect
     * @param rlu    The remote LU name registered on the box
     *               running this adapter.
     * @param llu    The local LU name registered on the box
     *               running this adapter.
     * @param lm     The LU model name registered on the box
     *               running this adapter.
     * @param userid the userid to be used at the conection
     * @param passwd the password to be used at the conection
     * @throws IOException in case of comunication errors.
     */
    public native int ioopen(String tp, String rlu, String llu,
                             String lm, String userid, String passwd)
            throws IOException;

    /**
     * Opens a new mapped connection
     *
     * @param tp     The remote TP name that we want to connect
     * @param rlu    The remote LU name registered on the box
     *               running this adapter.
     * @param llu    The local LU name registered on the box
     *               running this adapter.
     * @param lm     The LU model name registered on the box
     *               running this adapter.
     * @param userid the userid to be used at the conection
     * @param passwd the password to be used at the conection
     * @throws IOException in case of comunication errors.
     */
    public native int ioopenmapped(String tp, String rlu, String llu,
                                   String lm, String userid, String passwd)
            throws IOException;

    /**
     * Closes a connection
     */
    public native void ioclose(int sock);

    /**
     * Gets data from the socket, this method is the base of the InputStream.
     * @param sock socket handle.
     * @param b    buffer.
     * @param off  offset.
     * @param len  size.
     * @throws IOException in case of comunication errors.
     */
    public native int ioread(int sock, byte[] b, int off, int len)
            throws IOException;

    /**
     * Puts the conversation into prepare_to_receive.
     *
     * @throws IOException in case of comunication errors.
     */
    public native int ioprepare(int socket)
            throws IOException;

    /**
     * Puts the conversation into request_to_send.
     *
     * @throws IOException In caso of comunication errors.
     */
    public native void iorequesttosend(int socket)
            throws IOException;

    /**
     * Writes a determined array of bytes.
     * @param socket socket handle.
     * @param b      Bytes to be written.
     * @param off    where does the bytes begin.
     * @param len    how many bytes are to be written.
     * @throws IOException in case of comunication errors.
     */
    public native void iowrite(int socket, byte[] b, int off, int len)
            throws IOException;

    /**
     * load the library with the native calls.
     */
    static {
        // Runs once when the class initializes. If the library cannot be found, the
        // UnsatisfiedLinkError propagates and the class cannot be used.
        System.loadLibrary("iwappc");
    }
}
