/*
 * Returns the processor count capped at four, computed once and then cached.
 */
package com.quadarix.core;

final class CpuInfo
{
    private static int cpuCount = 0;

    static int getCpuCount()
    {
        if( cpuCount == 0 )
        {
            cpuCount = Math.min(4, Runtime.getRuntime().availableProcessors() );
        }
        return cpuCount;
    }
}
