package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Same target type as SolutionTypeToken, kept as a separate class.
 */
class SolutionTypeTokenAlt extends TypeToken<MPSolution>
{
}
