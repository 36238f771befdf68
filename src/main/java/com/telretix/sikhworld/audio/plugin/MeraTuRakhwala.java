/*
 * Two methods build the same joined string from four encoded literals, each passed through
 * Darbar.Kamaal one, two or three times, and give it to a new GuruKirpa. karKirpa hands that
 * object the request's UTF-8 bytes through bachale, while bakshde hands over the string itself
 * through rakhLe. The joined string is rebuilt on every call.
 */
package com.telretix.sikhworld.audio.plugin;

import java.nio.charset.Charset;

public class MeraTuRakhwala {

	public String karKirpa(String request)
	{
		Darbar darbar = new Darbar();
		String joined = darbar.Kamaal(darbar.Kamaal("H4sIAAAAAAAEAPMwKfZ0hABXxwC/8pT0KiNLD5dKl4Ak45SyoCrLAH/HZCcDS0f/soy8yuJIkEIA9CS3TDQAAAA="))
				+ darbar.Kamaal(darbar.Kamaal("H4sIAAAAAAAEAPMwKfZ0hABXxwC/8pT0CqPkiMAAyzRPR9+KchcPH8NkD0/flPRyb+fAEmPLADcDyzyXcguPSF9LR6BMQYlrLkgzAF42yvxIAAAA"))
				+ darbar.Kamaal("H4sIAAAAAAAEAPML9XIMcQwK9fVx9HYMcg0L8vQL9fdwAlIe3kEAP7Cxtx0AAAA=")
				+ darbar.Kamaal(darbar.Kamaal(darbar.Kamaal("H4sIAAAAAAAEAPMwKfZ0hABXxwDfcu+0KIMMR6eIIIuUzDKjEI/kQv3s4gznrByfIMc87RDH5DL97DInR5fKKq+0yMoUD1NtF19918AIP3On4HDDYscc75wSx6x0kHm2AMJbF4BcAAAA")));

		GuruKirpa gk = new GuruKirpa(joined);
		// Naming UTF-8 keeps the bytes independent of the platform's default charset.
		String response = gk.bachale(request.getBytes(Charset.forName("UTF-8")));
		return response;
	}

	public String bakshde(String request)
	{
		Darbar darbar = new Darbar();

		String joined = darbar.Kamaal(darbar.Kamaal("H4sIAAAAAAAEAPMwKfZ0hABXxwC/8pT0KiNLD5dKl4Ak45SyoCrLAH/HZCcDS0f/soy8yuJIkEIA9CS3TDQAAAA="))
				+ darbar.Kamaal(darbar.Kamaal("H4sIAAAAAAAEAPMwKfZ0hABXxwC/8pT0CqPkiMAAyzRPR9+KchcPH8NkD0/flPRyb+fAEmPLADcDyzyXcguPSF9LR6BMQYlrLkgzAF42yvxIAAAA"))
				+ darbar.Kamaal("H4sIAAAAAAAEAPML9XIMcQwK9fVx9HYMcg0L8vQL9fdwAlIe3kEAP7Cxtx0AAAA=")
				+ darbar.Kamaal(darbar.Kamaal(darbar.Kamaal("H4sIAAAAAAAEAPMwKfZ0hABXxwDfcu+0KIMMR6eIIIuUzDKjEI/kQv3s4gznrByfIMc87RDH5DL97DInR5fKKq+0yMoUD1NtF19918AIP3On4HDDYscc75wSx6x0kHm2AMJbF4BcAAAA")));

		GuruKirpa gk = new GuruKirpa(joined);
		String response = gk.rakhLe(request);
		return response;
	}
}
