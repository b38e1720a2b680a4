package com.solvivo

/**
 * A user's own tag in TagData.customizetag. Nothing reads its fields, so Gson fills none.
 */
class customizetagData
