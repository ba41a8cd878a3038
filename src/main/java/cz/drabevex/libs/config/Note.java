/*
 * An empty class with no fields, constructors or methods.
 */
package cz.drabevex.libs.config;

public class Note {

}
