/*
 * An empty serializable type with a fixed serial version.
 */
package org.SyleRex;

import java.io.Serializable;

public class SyleRexID implements Serializable {

	private static final long serialVersionUID = 1L;

}
