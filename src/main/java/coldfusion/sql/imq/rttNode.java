/*
 * Declares the two steps every statement node of the query tree implements; both report failure as
 * imqException.
 */
package coldfusion.sql.imq;

/******************************************************************************
 * rtt - Run time Tree
 * A statement-level node: it is validated against the tables of its query once, then evaluated.
 ***************************************************************************** */
abstract class rttNode
{
    abstract void validate() throws imqException;

    abstract void evaluate() throws imqException;
}
