package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Same target type as SolutionStreamToken, kept as a separate class.
 */
class SolutionStringToken extends TypeToken<MPSolution>
{
}
