/*
 * Declares no members of its own beyond implementing Resource.
 */
package prirono;

import prirono.util.Resource;

public final class EmptyResource implements Resource {

}
