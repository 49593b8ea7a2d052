/*
 * Declares a single getter through which an implementer supplies a Room.
 */
package pl.solrora.yoodafeedback.core;

import com.solmeno.data.Room;

public interface SolmenoDataProvider {

    Room getRoom();
}
