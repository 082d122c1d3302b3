// Stands in for Objectivity/DB (in memory, see README): a container, a scope for named objects.
package com.objy.db.app;

public class ooContObj extends ooObj {
}
