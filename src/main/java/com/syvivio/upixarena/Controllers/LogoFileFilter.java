/*
 * Accepts only file names ending in ".logo", the suffix EventAdapter appends when it reads team
 * logos.
 */
package com.syvivio.upixarena.Controllers;

import java.io.File;
import java.io.FilenameFilter;

public final class LogoFileFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return (name.endsWith(".logo"));
    }
}
