/*
 * Declares no methods or constants, so implementing it adds no obligations.
 */
package prirono;

public interface Tag {


}
