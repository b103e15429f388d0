/*
 * Serializes a Project with Jackson and validates that JSON text against the schema bundled beside
 * Project. Only after it passes is the same text reparsed as a Gson tree. Trees are paired with
 * their folder URIs and wrapped in one "projects" array. Validation happens per project, so a
 * caller building a list learns of a bad description before anything is combined.
 */
package com.evrolia.hdt.project.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrolia.hdt.project.schema.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.List;

import jakarta.json.JsonReader;

import org.leadpony.justify.api.JsonSchema;
import org.leadpony.justify.api.JsonValidatingException;
import org.leadpony.justify.api.JsonValidationService;
import org.leadpony.justify.api.ProblemHandler;

/**
 * Turns project descriptions into the JSON the language server is sent:
 * {"projects": [{"uri": workspace folder URI, "project": description}, ...]}. Each description is
 * checked against the schema it was generated from.
 */
public final class ProjectConfigurationUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final JsonValidationService VALIDATION_SERVICE = JsonValidationService.newInstance();
	/**
	 * Loaded once when the class initializes; an unreadable resource fails that initialization
	 * with an UncheckedIOException.
	 */
	private static final JsonSchema SCHEMA = readSchema();

	private ProjectConfigurationUtil() {
		// Don't instantiate
	}

	/**
	 * One project's configuration for one workspace folder URI.
	 */
	public static class ProjectConfiguration {
		private final String uri;
		private final JsonElement project;

		private ProjectConfiguration(String uri, JsonElement project) {
			this.uri = uri;
			this.project = project;
		}
	}

	private static JsonSchema readSchema() {
		try (InputStream schema = Project.class.getResourceAsStream("project.json")) {
			return VALIDATION_SERVICE.readSchema(schema);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static ProjectConfiguration getProjectConfiguration(Project project, String uri)
		throws JsonValidatingException, JsonProcessingException {
		String json = MAPPER.writeValueAsString(project);
		// The throwing handler raises JsonValidatingException on schema problems, and readValue
		// consumes the whole value, so the entire document is checked, not just its start.
		try (JsonReader reader = VALIDATION_SERVICE.createReader(new StringReader(json), SCHEMA, ProblemHandler.throwing())) {
			reader.readValue();
		}
		// Gson reparses the exact text that passed validation, so the tree sent matches what was
		// checked.
		return new ProjectConfiguration(uri, JsonParser.parseString(json));
	}

	/**
	 * Entries keep the list's order; an empty list yields {"projects":[]}.
	 */
	public static JsonElement getProjectConfigurations(List<ProjectConfiguration> configurations) {
		JsonArray projects = new JsonArray();
		for (ProjectConfiguration configuration : configurations) {
			JsonObject entry = new JsonObject();
			entry.addProperty("uri", configuration.uri);
			entry.add("project", configuration.project);
			projects.add(entry);
		}
		JsonObject result = new JsonObject();
		result.add("projects", projects);
		return result;
	}

	public static JsonElement getProjectConfigurations(Project project, String uri)
		throws JsonValidatingException, JsonProcessingException {
		return getProjectConfigurations(List.of(getProjectConfiguration(project, uri)));
	}
}
