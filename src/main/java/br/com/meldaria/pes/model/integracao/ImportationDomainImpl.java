/*
 * Turns a Gson JsonArray from an integration into a list of model objects, with the enum constant
 * choosing the mapping: JOBS builds Jobs records and JOB_APPLICATIONS builds
 * JobApplicationCompleted wrappers around a JobApplicationAdmition. Each constant carries a string
 * key in value and overrides getData, and the base getData returns an empty list for any constant
 * without an override. Every array element must be a JSON object, because getAsJsonObject throws
 * IllegalStateException otherwise.
 */
package br.com.meldaria.pes.model.integracao;

import br.com.meldaria.pes.model.integracao.model.JobApplicationAdmition;
import br.com.meldaria.pes.model.integracao.model.JobApplicationCompleted;
import br.com.meldaria.pes.model.integracao.model.Jobs;
import br.com.meldaria.pes.model.integracao.model.ParceirosIntegracao;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum ImportationDomainImpl {
    JOBS("jobs") {
        // Walks the array once and appends one Jobs per element in array order, so an empty array
        // gives an empty list. parceiro and its codigo must be non-null, since the partner code
        // comes from codigo.toString() for each job.
        public List<Jobs> getData(final JsonArray requestMetadata, ParceirosIntegracao parceiro) {
            List<Jobs> jobs = new ArrayList<>();
            Jobs job;
            Iterator<JsonElement> ite = requestMetadata.iterator();
            while (ite.hasNext()) {
                JsonObject jobObj = ite.next().getAsJsonObject();
                job = new Jobs();
                job.setId(JsonUtils.getInt(jobObj, "id"));
                job.setName(JsonUtils.getString(jobObj, "name"));
                job.setStatus(JsonUtils.getString(jobObj, "status"));
                job.setPublicationType(JsonUtils.getString(jobObj, "publicationType"));
                job.setNumVacancies(JsonUtils.getInt(jobObj, "numVacancies"));
                job.setDepartmentId(JsonUtils.getInt(jobObj, "departmentId"));
                job.setDepartmentName(JsonUtils.getString(jobObj, "departmentName"));
                job.setRoleId(JsonUtils.getInt(jobObj, "roleId"));
                job.setRoleName(JsonUtils.getString(jobObj, "roleName"));
                // The pattern expects text with milliseconds and an offset, for example
                // 2023-05-01T10:15:30.000-03:00 or 2023-05-01T13:15:30.000Z. SimpleDateFormat
                // holds mutable parse state, so each element gets its own instance.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
                // If updatedAt parses but createdAt does not, updatedAt stays set and createdAt
                // stays unset; in either case the stack trace is printed and the job is still
                // added.
                try {
                    job.setUpdatedAt(sdf.parse(JsonUtils.getString(jobObj, "updatedAt")));
                    job.setCreatedAt(sdf.parse(JsonUtils.getString(jobObj, "createdAt")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                job.setPartnerCode(parceiro.getCodigo().toString());
                jobs.add(job);
            }
            return jobs;
        }
    },
    JOB_APPLICATIONS("jobsApplications") {
        // Produces one JobApplicationCompleted per array element, each holding only the admission
        // data, with the wrapper's other fields left at their defaults.
        public List<JobApplicationCompleted> getData(final JsonArray requestMetadata, ParceirosIntegracao parceiro) {
            Iterator<JsonElement> ite = requestMetadata.iterator();
            JobApplicationAdmition admissao;
            JobApplicationCompleted application;
            List<JobApplicationCompleted> applications = new ArrayList<>();
            while (ite.hasNext()) {
                JsonObject applicationObj = ite.next().getAsJsonObject();
                admissao = new JobApplicationAdmition();
                // The full name is name and lastName joined by one space, so name X and lastName Y
                // give X Y.
                admissao.setNome(JsonUtils.getString(applicationObj, "name") + " " + JsonUtils.getString(applicationObj, "lastName"));
                admissao.setCpf(JsonUtils.getString(applicationObj, "identificationDocument"));
                admissao.setJobApplicationId(JsonUtils.getInt(applicationObj, "id"));
                admissao.setEmail(JsonUtils.getString(applicationObj, "email"));
                admissao.setDataNascimento(JsonUtils.getString(applicationObj, "birthdate"));
                admissao.setSexo(JsonUtils.getString(applicationObj, "gender"));
                admissao.setCepEndereco(JsonUtils.getString(applicationObj, "addressZipCode"));
                admissao.setNumEndereco(JsonUtils.getString(applicationObj, "addressNumber"));
                admissao.setEstadoDescription(JsonUtils.getString(applicationObj, "addressState"));
                admissao.setCidadeDescription(JsonUtils.getString(applicationObj, "addressCity"));
                admissao.setCelular(JsonUtils.getString(applicationObj, "mobileNumber"));
                admissao.setTelefone(JsonUtils.getString(applicationObj, "phoneNumber"));
                application = new JobApplicationCompleted(admissao);
                applications.add(application);
            }
            return applications;
        }
    };

    /**
     * Key that names the data set for each constant: jobs or jobsApplications.
     */
    public final String value;
    protected final Gson parse;

    ImportationDomainImpl(final String value) {
        this.value = value;
        this.parse = new Gson();
    }

    /**
     * Returns an immutable empty list. T is inferred at the call site, so the caller must ask for
     * the element type matching the constant (Jobs for JOBS, JobApplicationCompleted for
     * JOB_APPLICATIONS); a mismatch shows up as a ClassCastException when elements are read.
     */
    public <T> List<T> getData(final JsonArray requestMetadata, ParceirosIntegracao parceiro) {
        return Collections.emptyList();
    }
}
