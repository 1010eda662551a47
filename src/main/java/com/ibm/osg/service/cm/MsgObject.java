package com.ibm.osg.service.cm;

/**
 * This class is used for retrieving the resource bundle.
 */
class MsgObject {
}
