/*
 * Appends a number to a builder, then logs the builder's whole text at the given level.
 */
package nss.model;

import nss.utils.Logger;

public abstract class LogHelper
{
    public static void appendAndLog(StringBuilder stringBuilder, int number, int logLevel)
    {
        stringBuilder.append(number);
        Logger.OutputLog(logLevel, stringBuilder.toString());
    }
}
