package com.mysql.jdbc;

import java.sql.SQLException;

/**
 * Represents an exception that is fired when a MySQL packet is too big for the
 * configured maximum size
 *
 * 
 */
public class PacketTooBigException extends SQLException 
{
    /**
     * Constructor for PacketTooBigException.
     *
     * @param packetSize the size of the packet that will cause this problem.
     * @param maximumPacketSize the maximum size allowed.
     */
    public PacketTooBigException(long packetSize, long maximumPacketSize) {
        super("Packet for query is too large ("
                    + packetSize
                    + " > "
                    + maximumPacketSize
                    + "). "
                    + "You can change this value on the server by setting the "
                    + "max_allowed_packet' variable.",
                "S1000");
    }    
}
