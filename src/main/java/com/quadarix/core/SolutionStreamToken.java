/*
 * Subclassing TypeToken gives Gson the MPSolution type as a Type.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class SolutionStreamToken extends TypeToken<MPSolution>
{
}
